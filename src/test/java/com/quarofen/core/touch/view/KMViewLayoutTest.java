/*
 * Checks that KMViewLayout places children against its own edges, and that a tap on a child layout
 * driven by a TouchMover leaves it where it was. The child helper adds a 30 by 40 view pinned
 * either to the bottom-right or to the top-left of the given parent.
 */
package com.quarofen.core.touch.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarofen.core.touch.TouchMover;
import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class KMViewLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private View child(KMViewLayout parent, boolean bottomRight) {
		View child = new View(context);
		KMViewLayout.LayoutParams params = new KMViewLayout.LayoutParams(30, 40);
		// Pinning is all-or-nothing: bottom and right together, or top and left together, never a
		// mix.
		params.setAlignBottomWithParent(bottomRight);
		params.setAlignRightWithParent(bottomRight);
		params.setAlignTopWithParent(!bottomRight);
		params.setAlignLeftWithParent(!bottomRight);
		parent.addView(child, params);
		return child;
	}

	@Test
	public void childrenAlignToTheLayoutsOwnEdges() {
		KMViewLayout outer = new KMViewLayout(context);
		KMViewLayout inner = new KMViewLayout(context);
		KMViewLayout.LayoutParams frame = new KMViewLayout.LayoutParams(100, 200);
		frame.leftMargin = 10;
		frame.topMargin = 20;
		outer.addView(inner, frame);
		View bottomRight = child(inner, true);
		View topLeft = child(inner, false);
		outer.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		outer.layout(0, 0, 500, 500);

		// The inner layout is 100 by 200, so a 30 by 40 child at its bottom-right sits at 100 - 30
		// = 70 and 200 - 40 = 160. The inner layout's 10 and 20 margins do not count, because
		// getLeft and getTop are relative to the inner layout.
		assertEquals(70, bottomRight.getLeft());
		assertEquals(160, bottomRight.getTop());
		assertEquals(0, topLeft.getLeft());
		assertEquals(0, topLeft.getTop());
	}

	@Test
	public void aTapOnALayoutThatSticksToAnEdgeLeavesItInPlace() {
		KMViewLayout outer = new KMViewLayout(context);
		KMViewLayout dragged = new KMViewLayout(context);
		KMViewLayout.LayoutParams params = new KMViewLayout.LayoutParams(30, 40);
		params.leftMargin = 100;
		outer.addView(dragged, params);
		TouchMover mover = new TouchMover();
		// The mover's bounds run from 0,0 to 100,100 with sticking on x, and the layout starts
		// with left margin 100, right on the upper bound.
		mover.setMinPoint(new Point(0, 0));
		mover.setMaxPoint(new Point(100, 100));
		mover.setStickToX(true);
		dragged.setOnTouchListener(mover);
		long now = SystemClock.uptimeMillis();

		// A down and an up at the same point and time make a tap with no movement. After both go
		// through onInterceptTouchEvent, the left margin must still be 100.
		dragged.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		dragged.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(100, ((ViewGroup.MarginLayoutParams) dragged.getLayoutParams()).leftMargin);
	}
}
