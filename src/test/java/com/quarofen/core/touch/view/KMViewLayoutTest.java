package com.quarofen.core.touch.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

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

		assertEquals(70, bottomRight.getLeft());
		assertEquals(160, bottomRight.getTop());
		assertEquals(0, topLeft.getLeft());
		assertEquals(0, topLeft.getTop());
	}
}
