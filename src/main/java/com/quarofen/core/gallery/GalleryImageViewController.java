package com.quarofen.core.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AssetUtils;
import com.quarofen.core.touch.utils.BitmapUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DisplayUtils;
import com.quarofen.core.touch.view.KMViewPager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Shows the image of the IMAGE_URL extra under the TITLE extra, as the single page of a gallery
 * pager. Asset and file URLs are read locally, any other URL is downloaded.
 */
public class GalleryImageViewController extends KMActivity {

	public static final String EXTRA_TITLE     = "TITLE";
	public static final String EXTRA_IMAGE_URL = "IMAGE_URL";

	private ImageView _imageView;

	//----------------------------------------- ACTIVITY LISTENERS ----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false, false);

		TextView titleView = new TextView(this);
		titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));

		_imageView = new ImageView(this);
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		GalleryPagerAdapter pagerAdapter = new GalleryPagerAdapter();
		pagerAdapter.addView(_imageView);

		KMViewPager pager = new KMViewPager(this);
		pager.setAdapter(pagerAdapter);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		loadImage(getIntent().getStringExtra(EXTRA_IMAGE_URL));
	}

	//------------------------------------------- PRIVATE METHODS -----------------------------------------------------------

	private void loadImage(String imageUrl) {
		try {
			if (imageUrl.startsWith(ContextUtils.ANDROID_ASSET_LOCATION + "/")) {
				showImage(AssetUtils.getInstance().getAssetByteArray(imageUrl));
			} else if ("file".equals(Uri.parse(imageUrl).getScheme())) {
				showImage(FileUtils.readFileToByteArray(new File(Uri.parse(imageUrl).getPath())));
			} else {
				new WCURLRequest(imageUrl).performAsyncRequest(receiveImage);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes at about the display width and shows the result on the UI thread. Bytes that are no
	 * image leave the page empty.
	 */
	private void showImage(byte[] bytes) {
		final Bitmap image = BitmapUtils.decodeScaledBitmapFromByteArray(bytes, DisplayUtils.getDisplayWidth(), -1, Bitmap.Config.ARGB_8888);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_imageView.setImageBitmap(image);
			}
		});
	}

	/**
	 * Runs on the request's background thread. responseBytes is null unless the status was 200,
	 * and then the page stays empty.
	 */
	private WCURLRequest.WCURLRequestCallback receiveImage = new WCURLRequest.WCURLRequestCallback() {
		@Override
		public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception e) {
			if (responseBytes != null) {
				showImage(responseBytes);
			}
		}
	};

}
