package com.quarofen.core.touch.utils;

import android.annotation.SuppressLint;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

/**
 * Safe query of content data through a CursorLoader
 */
@SuppressLint("NewApi")
public class CursorLoaderCompatibilityUtils {

        /**
         * Retrieve a cursor fetched using the CursorLoader
         * on the current activity context
         *
         * @param uri The content resolver table URI
         *            that will be affected
         * @param projection The fields to use as select stmt
         * @param selection WHERE clause to filter
         *                  the result
         * @param selectionArgs The filter to use
         * @param sortOrder The order by clause of the
         *                  statement
         * @return A Cursor or null if some exception
         *         was raised
         */
        public static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

                Cursor cursor = null;

                try {

                        // Requires a current activity context.
                        CursorLoader cursorLoader = new CursorLoader(ContextUtils.getInstance().getCurrentActivityContext(), uri, projection, selection, selectionArgs, sortOrder);
                        // loadInBackground runs the query on the calling thread, so calling this
                        // from the UI thread blocks it. The caller owns the returned cursor and
                        // must close it.
                        cursor = cursorLoader.loadInBackground();

                } catch(Exception cursorException) {
                        // Any failure, including a missing activity, is swallowed and reported as
                        // a null cursor.
                        cursorException.printStackTrace();
                }

                return cursor;
        }

}
