package com.teltevia.android.researchdroid.Forms.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the URI a camera or gallery returns into a file path.
 */
public class FilePath {

    private FilePath() {

    }

    /**
     * A file URI gives its path; a content URI gives the file path its provider reports in the
     * media "_data" column. Returns null when there is no path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (column >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
