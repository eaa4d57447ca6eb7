/*
 * Chooses by scheme. A file Uri already carries its path, and a content Uri is resolved by asking
 * its provider for MediaStore's DATA column. Any other scheme gives null.
 */
package org.welnedor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a file Uri or a MediaStore content Uri (what the system ringtone picker gives) into a file
 * path. Returns null when the provider gives no path.
 */
public class MediaUriHelper {

    public static String getPath(Context context, Uri uri) {
        // Calling equalsIgnoreCase on the literal copes with a Uri that has no scheme: null
        // matches neither test, and the method returns null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri);
        }
        return null;
    }

    /** The _data column of the first row the query finds, or null. */
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider that leaves the column out gives index -1, which is checked here
                // instead of being passed to getString.
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } finally {
            // The cursor is closed on every path, including both early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
