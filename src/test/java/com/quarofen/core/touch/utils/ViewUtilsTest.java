/*
 * Checks that ViewUtils.sendChildToBack moves a view to index 0 of its parent, here a
 * KMViewLayout, and shifts up only the views that were before it.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.quarofen.core.touch.view.KMViewLayout;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class ViewUtilsTest {

	@Test
	public void aChildSentToBackLeavesTheOthersInOrder() {
		Context context = RuntimeEnvironment.getApplication();
		KMViewLayout layout = new KMViewLayout(context);
		View[] views = {new View(context), new View(context), new View(context), new View(context)};
		for (View view : views) {
			layout.addView(view);
		}
		// Starting from order 0, 1, 2, 3, moving view 2 gives 2, 0, 1, 3: views 0 and 1 shift by
		// one and view 3 keeps its index.
		ViewUtils.sendChildToBack(views[2]);
		assertEquals(views[2], layout.getChildAt(0));
		assertEquals(views[0], layout.getChildAt(1));
		assertEquals(views[1], layout.getChildAt(2));
		assertEquals(views[3], layout.getChildAt(3));
	}
}
