/*
 * A frame layout that wraps one center-cropped ImageView showing a picture fetched by URL, with an
 * optional default image. Setting a picture first tries a local bitmap cache keyed by URL and
 * target size, and only on a miss requests the picture over HTTP. The decoded result is then
 * cached and shown. Responses arrive later, so each is checked against the current picture URL,
 * and only the picture set last is displayed. Image updates go through ContextUtils.runOnUiThread,
 * so they can be called from background threads.
 */
package com.quarofen.holco.penny.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.BitmapUtils;
import com.quarofen.core.touch.utils.ContextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class AsyncImage extends FrameLayout {

	private BitmapDrawable _defaultImage;
	private TextView _titleTextView;

	private String _picture;

	private ImageView _imageView;

	// Bitmap adjustment properties
	private int _width, _height;
	private Bitmap.Config _bitmapConfig;

	public AsyncImage() {
		// No picture and no default; the view fills its parent.
		this(null, null, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true, Bitmap.Config.ARGB_8888);
	}

	public AsyncImage(int width, int height) {
		this(null, null, width, height, true, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Uses a corner radius of 0.
	 */
	public AsyncImage(String picture, BitmapDrawable defaultImage, int width, int height, boolean scaleUniform, Bitmap.Config bitmapConfig) {
		this(picture, defaultImage, width, height, scaleUniform, 0, bitmapConfig);
	}

	public AsyncImage(String picture, BitmapDrawable defaultImage, int width, int height, boolean scaleUniform, int cornerRadius, Bitmap.Config bitmapConfig) {
		this(picture, defaultImage, width, height, scaleUniform, cornerRadius, bitmapConfig, null);
	}

	public AsyncImage(String picture, BitmapDrawable defaultImage, int width, int height, boolean scaleUniform, int cornerRadius, Bitmap.Config bitmapConfig, String title) {
		// Built on the application context, whatever activity the view is later attached to.
		super(ContextUtils.getInstance().getApplicationContext());

		_defaultImage = defaultImage;

		_imageView = new ImageView(getContext());
		_imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		this.addView(_imageView);

		// The default image shows at once, before any loading starts.
		if (defaultImage != null)
			_imageView.setImageDrawable(defaultImage);

		_width = width;
		_height = height;
		_bitmapConfig = bitmapConfig;
		// Width and height are both this view's layout size and the target size for decoding and
		// cache keys.
		setLayoutParams(new FrameLayout.LayoutParams(width, height));

		_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Called last, because loading relies on the image view and sizes set above.
		setPicture(picture);
	}

	public void setPicture(String picture) {

		_picture = picture;

		if (StringUtils.isNotEmpty(picture)) {

			// Spaces become %20 before the URL is stored and requested, and this stored value is
			// what later responses are compared with. Example: "a b.png" becomes "a%20b.png".
			picture = _picture.replace(" ", "%20");
			_picture = picture;
			startLoading();

		} else if (_defaultImage != null) {

            // Because _picture is now empty, responses still in flight no longer match and are
            // dropped. Without a default, the current image stays.
            ContextUtils.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _imageView.setImageDrawable(_defaultImage);
                }
            });
		}
	}

	private void startLoading() {
		if (!StringUtils.isEmpty(_picture)) {

			// first try to load from cache
			Bitmap bitmap = null;

			try {
				// The key is the URL with width and height appended, then URL-encoded. For
				// example, picture p at 200 by 100 gives "p200100" before encoding. It must match
				// the key written in receivePicture.
				bitmap = BitmapUtils.loadBitmapFromCache(URLEncoder.encode(_picture + _width + _height, "UTF-8"),
						_width, _height, _bitmapConfig);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available in Java, so in practice this path only leaves bitmap
				// null.
				e.printStackTrace();
			}

			if (bitmap == null) {
				// On a cache miss, the download runs asynchronously and receivePicture handles the
				// result.
				WCURLRequest pictureRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _picture);
				pictureRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
					@Override
					public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception e) {
						receivePicture(request, response, responseBytes, e);
					}
				});
			} else {
				if (_titleTextView != null)
					this.removeView(_titleTextView);

				setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Any failure, including null response bytes, shows the default image instead, unless another
	 * picture was set meanwhile.
	 */
	private void receivePicture(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception e) {

		// The request's own URL, as setPicture may have set another picture since it was sent.
		final String picture = request.getUri().toString();

		try {

            // Decoding and caching run on the request's callback thread; only the view update is
            // posted to the UI thread.
            final Bitmap bitmap = BitmapUtils.decodeScaledBitmapFromByteArray(responseBytes, _width, _height, _bitmapConfig);

			// after we acquired the Image, we store it in our local cache
			BitmapUtils.saveBitmapToCache(bitmap, URLEncoder.encode(picture + _width + _height, "UTF-8"));

			ContextUtils.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Only the picture set last is shown.
					if (!StringUtils.equals(picture, _picture))
						return;

					if (_titleTextView != null)
						AsyncImage.this.removeView(_titleTextView);

					setImageBitmap(bitmap);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			});

		} catch (Exception bitmapException) {
			// On failure, the default is shown only if this response still matches the current
			// picture; a null default clears the image.
			if (StringUtils.equals(picture, _picture))
				setImageDrawable(_defaultImage);
			bitmapException.printStackTrace();
		}
	}

	public BitmapDrawable getDrawable() {
		// Returns null when nothing is shown, and the cast throws if the view holds a drawable
		// that is not a bitmap.
		return (BitmapDrawable) _imageView.getDrawable();
	}

	public void setImageDrawable(final Drawable image) {

        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _imageView.setImageDrawable(image);
            }
        });
	}

	public void setImageBitmap(final Bitmap bitmap) {

        ContextUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _imageView.setImageBitmap(bitmap);
            }
        });
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		// Unlike the image setters, this acts on the calling thread, so it should be called from
		// the UI thread.
		_imageView.setScaleType(scaleType);
	}

	public void setAdjustViewBounds(boolean adjustViewBounds) {
		_imageView.setAdjustViewBounds(adjustViewBounds);
	}

	public ImageView getImageView() {
		return _imageView;
	}

	/**
	 * Example: a screen 1080 px wide with scaledDensity 3 gives 1080 / 32 = 33.75, then 33.75 / 3
	 * = 11.25, which truncates to 11.
	 */
	public static int getFontSize() {
		final DisplayMetrics dMetrics = new DisplayMetrics();
		ContextUtils.getInstance().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		return (int) ((ContextUtils.getInstance().getMainActivityContext().getResources()
				.getDisplayMetrics().widthPixels / 32f) / dMetrics.scaledDensity);
	}
}
