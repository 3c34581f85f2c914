/*
 * Checks that KMViewPageAdapter's add and remove calls return the index they affected, and that a
 * KMViewPager shows the adapter's pages.
 */
package com.quarofen.core.touch.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(PennyTestRunner.class)
public class KMViewPageAdapterTest {

	@Test
	public void pagerShowsThePagesOfTheAdapter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KMViewPageAdapter adapter = new KMViewPageAdapter();
		KMViewPager pager = new KMViewPager(activity);
		activity.setContentView(pager);
		View second = new View(activity);
		View first = new View(activity);
		adapter.addView(second);
		pager.setAdapter(adapter);

		// With only second in the adapter, first goes in at index 0, the new view is appended at
		// 2, and second is removed from index 1. That leaves first and the new view.
		assertEquals(0, adapter.addViewAtBegin(first));
		assertEquals(2, adapter.addView(new View(activity)));
		assertEquals(1, adapter.removeView(second));
		// Moving to page 1 and running the main looper attaches first to the pager, while the
		// removed second has no parent.
		pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		assertEquals(pager, first.getParent());
		assertEquals(null, second.getParent());
	}
}
