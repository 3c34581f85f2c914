/*
 * Launches the app and captures the screen twice: once at the splash, and again after the pages
 * finish and a few more idle rounds. For each capture it prints the visible view tree and writes a
 * PNG under target. show lays out and draws the window, paints each shown web view as a
 * translucent box labelled with its URL, and then adds any alert dialog still showing. print walks
 * the views recursively and names only those with an id, text, URL or a button or image role.
 */
package com.quarofen.holco.penny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): Penny under Robolectric as the launcher starts it, with the stand-in server.
 * It plays only the WebView's part, and prints and draws what the screen shows at the splash and
 * after the pages finish. An example of the host's part, not a test.
 */
@RunWith(PennyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PennyStart {

	@Test
	public void start() throws Exception {
		// The two bar pages get the value 56 in PageWebView's height table, keyed by their full
		// URL on the test server; they are set before launch so they are in place when those pages
		// load.
		PageWebView.PAGE_HEIGHTS.put(PennyHost.server().appUrl() + "embeds-site/navigationbar", 56);
		PageWebView.PAGE_HEIGHTS.put(PennyHost.server().appUrl() + "embeds-site/toolbar", 56);
		PennyActivity activity = PennyHost.launch().get();
		show("splash", activity);

		PennyHost.finishPages(activity);
		// Six idle rounds after the pages finish give work posted by earlier rounds a turn before
		// the main screen is captured.
		for (int i = 0; i < 6; i++) {
			PennyHost.idle();
		}
		show("main", activity);
	}

	private static void show(String name, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Lays out the decor at the full display size before drawing; with the qualifiers above
		// that is 720x1280 pixels, since xhdpi is twice 360x640 dp.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// The page engine is not here: each web view's page is drawn as its frame and URL.
		Paint paint = new Paint();
		paint.setTextSize(28);
		for (WebView webView : PennyHost.webViews(decor)) {
			int[] at = new int[2];
			webView.getLocationInWindow(at);
			if (webView.isShown() && webView.getWidth() > 0 && webView.getHeight() > 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xccffffff);
				// The box is inset 4 pixels on each side, so it sits inside the web view's frame;
				// the URL starts 16 pixels in and 10 below the vertical middle, near the centre
				// line for 28-pixel text.
				canvas.drawRect(at[0] + 4, at[1] + 4, at[0] + webView.getWidth() - 4, at[1] + webView.getHeight() - 4, paint);
				paint.setColor(0xff202020);
				canvas.drawText(webView.getUrl(), at[0] + 16, at[1] + webView.getHeight() / 2 + 10, paint);
			}
		}

		System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
		print(decor, "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still showing is printed and drawn, because a dismissed one can still be
		// the latest recorded.
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
			View dialogView = dialog.getWindow().getDecorView();
			// The dialog is four fifths of the screen wide and at most its height; at 720 pixels
			// it is 576 wide, and the translation below leaves 72 pixels on each side and centres
			// it vertically.
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(width * 4 / 5, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			print(dialogView, "    ");
			canvas.translate(width / 10, (height - dialogView.getMeasuredHeight()) / 2);
			dialogView.draw(canvas);
		}
		// The path is relative to the working directory of the test run, and the name comes from
		// the capture, as in penny-splash.png.
		try (FileOutputStream out = new FileOutputStream("target/penny-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  drawn: target/penny-" + name + ".png");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only a positive id is looked up, so views with no id set print no name.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
		String url = view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
		// A view with no id, text or URL that is neither a Button nor an ImageView is not printed,
		// and its children keep the parent's indent, so plain containers do not deepen the tree.
		boolean shown = !id.isEmpty() || !text.isEmpty() || !url.isEmpty() || view instanceof Button || view instanceof ImageView;
		if (shown) {
			// The bracket holds the position within the parent and the size, as [left,top
			// widthxheight].
			System.out.println(indent + view.getClass().getSimpleName() + id + text + url + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), shown ? indent + "  " : indent);
			}
		}
	}
}
