package com.quarofen.core.touch.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.apache.commons.lang3.StringUtils;

/**
 * You can get the file path for a document in any application that supports the document specification.
 * <br>
 * Note that the file may exist locally or as a remote file, such as online documents stored on a cloud. If it's a remote file, the local path returned may be an empty string, so you should check whether it's null or empty first and download the file.
 * <br>
 * Typically, you should use getContentResolver().openInputStream(); to fetch the data locally whenever possible, whether a local path is returned.
 */
public class PathUtils {
	
	/**
	 * Retrieves a real path to file from getData() or getClipData() upon successful chooser Intent request defined by Android 4.4 or higher.
	 * @return The path if we are able to successfully obtain it. If not, null.
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromUri(Activity activity, final Uri contentUri){
	    String pathToReturn = null;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		if (isExternalStorageDocument(contentUri)) {
		            String docId = DocumentsContract.getDocumentId(contentUri);
		            // A document id such as "primary:DCIM/a.jpg" gives type "primary" and path
		            // "DCIM/a.jpg". An id without ":" has no second part, and reading split[1]
		            // throws.
		            String[] split = docId.split(":");
		            String type = split[0];
		
		            // Other storage volumes get no path here and fall through to the direct query
		            // below.
		            if ("primary".equalsIgnoreCase(type)) {
		                pathToReturn = Environment.getExternalStorageDirectory() + "/" + split[1];
		            }
		        }
		       // DownloadsProvider
		       else if (isDownloadsDocument(contentUri)) {
		            String id = DocumentsContract.getDocumentId(contentUri);
		            // Only a numeric document id names a public download. Other ids, such as
		            // "raw:..." or "msf:...", fall through to the direct query below.
		            if (StringUtils.isNumeric(id)) {
		                Uri newContentUri = ContentUris.withAppendedId(
		                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
		
		                pathToReturn = getDataColumn(activity, newContentUri, null, null);
		            }
		        }
		        // MediaProvider
		        else if (isMediaDocument(contentUri)) {
		            String docId = DocumentsContract.getDocumentId(contentUri);
		            String[] split = docId.split(":");
		            String type = split[0];
		
		            // A type other than image, video or audio leaves this null.
		            Uri newContentUri = null;
		            if ("image".equals(type)) {
		                newContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		            } else if ("video".equals(type)) {
		                newContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		            } else if ("audio".equals(type)) {
		                newContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		            }
		
		            // Selects the single media row whose _id is the part after the colon.
		            String selection = "_id=?";
		            String[] selectionArgs = new String[] {
		                    split[1]
		            };
		
		            pathToReturn = getDataColumn(activity, newContentUri, selection, selectionArgs);
		        }
		}
	    
	    // Fall back to querying the given uri directly.
	    if (StringUtils.isEmpty(pathToReturn)) {
	    		// The direct query uses the uri as given, with an empty selection.
	    		String selection = "";
	    		String[] selectionArgs = null;
	    		pathToReturn = getDataColumn(activity, contentUri, selection, selectionArgs);
	    }
	    return pathToReturn;
	}

	public static String getDataColumn(Activity activity, Uri uri, String selection,
	        String[] selectionArgs) {
	    Cursor cursor = null;
	    String column = "_data";
	    String[] projection = {
	            MediaStore.MediaColumns._ID,
	            MediaStore.MediaColumns.DATA,
	            MediaStore.MediaColumns.TITLE
	    };

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		// CursorLoaderCompatibilityUtils method for SDK 11+.
	        cursor = CursorLoaderCompatibilityUtils.query(uri, projection, selection, selectionArgs, null);
	    } else {
	    		// Legacy method.
	        cursor = activity.managedQuery(uri, projection, selection, selectionArgs, null);
	    }
	    if (cursor != null) {
	        try {
	            // Throws if the provider returns no _data column. Returns null when the cursor has
	            // no rows.
	            final int column_index = cursor.getColumnIndexOrThrow(column);

	            if (cursor.moveToFirst()) {
	                return cursor.getString(column_index);
	            }
	        } finally {
	            cursor.close();
	        }
	    }
	    return null;
	}

	private static boolean isExternalStorageDocument(Uri uri) {
	    return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	private static boolean isDownloadsDocument(Uri uri) {
	    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	private static boolean isMediaDocument(Uri uri) {
	    return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
}
