/*
 * Loads a raw Android resource by name and parses it with a lenient, non-strict DocumentHandler.
 * Errors are printed and swallowed, so callers receive null or an empty result instead of an
 * exception.
 */
package com.quarofen.core.document;

import android.content.Context;

import com.quarofen.core.document.handling.document.impl.DocumentHandler;
import com.quarofen.core.document.model.document.Document;

import java.io.InputStream;

public class FileHandler {
	public static Document getRawResourceXML(Context context, String resourceName) {
		Document document = null;
		DocumentHandler xmlConfigurationHandler;

		try {
			InputStream is = getRawResourceStream(context, resourceName);
			xmlConfigurationHandler = new DocumentHandler(false);
			document = xmlConfigurationHandler.parse(is);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return document;
	}

	public static InputStream getRawResourceStream(Context context, String resourceName) {
		InputStream is = null;
		try {
			// getIdentifier returns 0 for an unknown name, which makes openRawResource throw, so
			// this method then returns null.
			int configID = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
			is = context.getResources().openRawResource(configID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return is;
	}

}
