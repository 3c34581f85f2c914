package com.quarofen.core.touch.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quarofen.core.utils.FileCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes bitmaps no larger than needed, and keeps them as PNG files in the application cache
 * folder under the given name. A width or height of 0 or less sets no limit.
 */
public class BitmapUtils {

	/**
	 * Largest power of two sample size that keeps the decoded image at least the requested size.
	 * E.g. 4000x3000 asked for 600 wide gives 4, which decodes to 1000x750.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options bounds, int width, int height) {
		int inSampleSize = 1;
		while ((width <= 0 || bounds.outWidth / (inSampleSize * 2) >= width)
				&& (height <= 0 || bounds.outHeight / (inSampleSize * 2) >= height)
				&& (width > 0 || height > 0))
			inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * Decodes the resource image at about the display width
	 */
	public static Bitmap getScreenWideBitmapFromResources(Resources resources, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resourceId, options);
		options.inSampleSize = calculateInSampleSize(options, DisplayUtils.getDisplayWidth(), -1);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resourceId, options);
	}

	/**
	 * @return The decoded image, null if the bytes are no image
	 */
	public static Bitmap convertToBitmap(byte[] bytes, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Decodes the image downsampled by a power of two, staying at least width x height
	 */
	public static Bitmap decodeScaledBitmapFromByteArray(byte[] bytes, int width, int height, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static Bitmap loadBitmapFromCache(String name, int width, int height) {
		return loadBitmapFromCache(name, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * @return The cached image decoded as in decodeScaledBitmapFromByteArray, null if it is not
	 *         cached or cannot be read
	 */
	public static Bitmap loadBitmapFromCache(String name, int width, int height, Bitmap.Config config) {
		if (!FileCacheUtils.cacheFileExists(name))
			return null;
		try {
			return decodeScaledBitmapFromByteArray(FileCacheUtils.getCacheBytes(name), width, height, config);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the cached image of the given name. A failed write is only logged.
	 */
	public static void saveBitmapToCache(Bitmap bitmap, String name) {
		try {
			FileOutputStream outputStream = new FileOutputStream(FileCacheUtils.getCacheFile(name));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the image file scaled down, keeping its aspect ratio, to fit within maxWidth x
	 * maxHeight. A smaller image keeps its size.
	 */
	public static Bitmap correctSizedBitmapFromFile(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		float scale = 1f;
		if (maxWidth > 0 && bitmap.getWidth() > maxWidth)
			scale = (float) maxWidth / bitmap.getWidth();
		if (maxHeight > 0 && bitmap.getHeight() * scale > maxHeight)
			scale = (float) maxHeight / bitmap.getHeight();
		if (scale < 1f)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		return bitmap;
	}
}
