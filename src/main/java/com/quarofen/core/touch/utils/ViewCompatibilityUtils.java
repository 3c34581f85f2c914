package com.quarofen.core.touch.utils;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Proxy class for view version specific methods.
 */
public class ViewCompatibilityUtils {

	/**
	 * These equal MATCH_PARENT (-1) and WRAP_CONTENT (-2) in ViewGroup.LayoutParams.
	 */
	public static final int FILL_OR_MATCH_PARENT = -1;
	public static final int WRAP_CONTENT = -2;

	/**
	 * Disabled.
	 */
	public static final int LAYER_TYPE_NONE = 0;
	/**
	 * Use software for the view.
	 */
	public static final int LAYER_TYPE_SOFTWARE = 1;
	/**
	 * Use hardware for the view.
	 */
	public static final int LAYER_TYPE_HARDWARE = 2;

	@TargetApi(11)
	public static void setLayerType(View view, int layerType, Paint paint) {
		try {
			// On failure the stack trace is printed and the view keeps its current layer type.
			view.setLayerType(layerType, paint);
		} catch (Exception layerTypeException) {
			layerTypeException.printStackTrace();
		}
	}

	@TargetApi(11)
	public static int getLayerType(View view) {
		// Retrieve layer type if supported (if not, use default software).
		int layerType = ViewCompatibilityUtils.LAYER_TYPE_SOFTWARE;
		try {
			// If the call throws, LAYER_TYPE_SOFTWARE is reported instead.
			layerType = view.getLayerType();
		} catch (Exception e) {
			// Intentionally left blank.
		}
		return layerType;
	}

	@TargetApi(8)
	public static void setColorFilter(ImageButton imageButton, int color) {
		imageButton.setColorFilter(color);
	}

	@TargetApi(16)
	public static void setBackground(ViewGroup viewGroup, Drawable drawable) {
		// Requires API 16 and has no fallback, so callers must check the version first.
		viewGroup.setBackground(drawable);
	}
}
