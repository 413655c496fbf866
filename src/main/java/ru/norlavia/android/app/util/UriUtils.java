package ru.norlavia.android.app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

public abstract class UriUtils {

    /**
     * The file behind a uri: the path of a file uri; for a content uri the provider's file path column, or else its
     * display name. Null when the provider knows neither.
     */
    public static String getFilePath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (String column : new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME}) {
                    int index = cursor.getColumnIndex(column);
                    if (index >= 0 && !cursor.isNull(index)) {
                        return cursor.getString(index);
                    }
                }
            }
        } catch (RuntimeException e) {
            SysUtils.logError("UriUtils", "Unable to query " + uri, e);
        }
        return null;
    }
}
