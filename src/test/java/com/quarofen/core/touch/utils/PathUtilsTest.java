/*
 * Checks PathUtils.getRealPathFromUri against a content provider registered under the authority
 * gallery, and against a downloads document whose id is not a number. The Gallery provider answers
 * any query with a new one-row cursor and keeps it in the static photos field, so the test can
 * check afterwards that the caller closed it.
 */
package com.quarofen.core.touch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.quarofen.holco.penny.PennyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PennyTestRunner.class)
public class PathUtilsTest {
	/**
	 * The last cursor Gallery returned: written by query, read by the test.
	 */
	private static MatrixCursor photos;

	/** A gallery holding one photo. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Ignores the URI, projection and selection, so every query gets the same row: id 7, a
			// _data path and a title.
			photos = new MatrixCursor(new String[] {"_id", "_data", "title"});
			photos.addRow(new Object[] {7, "/sdcard/DCIM/bon.jpg", "bon"});
			return photos;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void pickedFilesGiveTheirPathOrNullAndTheQueryIsClosed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextUtils.getInstance().setCurrentActivityContext(activity);
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		// The _data column of the row is expected back as the real path.
		assertEquals("/sdcard/DCIM/bon.jpg", PathUtils.getRealPathFromUri(activity, Uri.parse("content://gallery/7")));
		assertTrue(photos.isClosed());
		// A download named by an id that is not a number.
		assertNull(PathUtils.getRealPathFromUri(activity, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
	}
}
