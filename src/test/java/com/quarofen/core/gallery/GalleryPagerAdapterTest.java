/*
 * Checks how GalleryPagerAdapter places and removes pages, and how KMViewPager shows them. Index
 * results of the adapter's addView and removeView are checked, and setManualPaging(false) must
 * stop the pager from consuming touches.
 */
package com.quarofen.core.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quarofen.core.touch.view.KMViewPager;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(PennyTestRunner.class)
public class GalleryPagerAdapterTest {

	@Test
	public void pagerShowsAddedAndRemovedPages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GalleryPagerAdapter adapter = new GalleryPagerAdapter();
		KMViewPager pager = new KMViewPager(activity);
		activity.setContentView(pager);
		View first = new View(activity);
		View last = new View(activity);
		// One page exists before the adapter is attached.
		adapter.addView(first);
		pager.setAdapter(adapter);

		// Position 5 is past the end of a one-page list, so the view is appended and gets index 1.
		assertEquals(1, adapter.addView(last, 5));
		assertEquals(last, adapter.getView(1));
		// Inserting at 0 shifts the others, giving the order: new view, first, last.
		assertEquals(0, adapter.addView(new View(activity), 0));
		pager.setCurrentItem(2, false);
		// Idling the main looper lets the pager lay out the page it moved to.
		ShadowLooper.idleMainLooper();
		// Page 2 is now the last view, so it must be attached to the pager.
		assertEquals(pager, last.getParent());
		// removeView returns first's former index, 1, and the pager's current item becomes 0.
		assertEquals(1, adapter.removeView(pager, first));
		assertEquals(0, pager.getCurrentItem());
		pager.setManualPaging(false);
		// With manual paging off, even an ACTION_DOWN is not consumed.
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}
}
