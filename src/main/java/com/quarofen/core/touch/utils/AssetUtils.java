/*
 * Reads bundled assets through the application context's asset manager as a single shared
 * instance. Every read goes through open, which turns an asset-location URL into a path relative
 * to the assets folder.
 */
package com.quarofen.core.touch.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the application assets. Paths are relative to the assets folder, or
 * file:///android_asset/ URLs.
 */
public class AssetUtils {

	private static final AssetUtils _instance = new AssetUtils();

	public static AssetUtils getInstance() {
		return _instance;
	}

	private AssetUtils() {
	}

	private InputStream open(String path) throws IOException {
		// Drops the location and its slash, so the location followed by "/img/a.png" opens
		// "img/a.png".
		if (path.startsWith(ContextUtils.ANDROID_ASSET_LOCATION + "/"))
			path = path.substring(ContextUtils.ANDROID_ASSET_LOCATION.length() + 1);
		return ContextUtils.getInstance().getApplicationContext().getAssets().open(path);
	}

	public boolean exists(String path) {
		try {
			// Opening then closing at once tests presence; any IOException counts as absent.
			open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public byte[] getAssetByteArray(String path) throws IOException {
		InputStream inputStream = open(path);
		try {
			return IOUtils.toByteArray(inputStream);
		} finally {
			// Closes the stream even when reading fails.
			inputStream.close();
		}
	}

	public String getAssetContents(String path) throws IOException {
		return new String(getAssetByteArray(path), "UTF-8");
	}
}
