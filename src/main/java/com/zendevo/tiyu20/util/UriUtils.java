/*
 * Turns a file or content Uri into a filesystem path. A file Uri gives its own path, and a content
 * Uri is queried for the MediaStore DATA column of its first row. Any other scheme, a null cursor
 * or an empty cursor gives null.
 */
package com.zendevo.tiyu20.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    /** the file path behind a content:// or file:// uri; null when there is none */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    // Runs in finally, so the cursor is closed even when the path is returned from
                    // inside the try.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
