/*
 * Answers name, size and path lookups for a Uri. A file uri is answered straight from the File at
 * its path. Any other uri goes through a content resolver query for one column of the first row.
 * An external-storage document id is mapped onto the primary external storage directory.
 */
package kiwi.file.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Name, size and file-system path of a file or content uri.
 */
public class FileInformation {

    public static String getName(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).getName();
        return query(context, uri, OpenableColumns.DISPLAY_NAME);
    }

    public static long getSize(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).length();
        String size = query(context, uri, OpenableColumns.SIZE);
        // A missing row or column gives 0 rather than an error. A value that is not a number would
        // make parseLong throw NumberFormatException.
        return size == null ? 0 : Long.parseLong(size);
    }

    /**
     * The file-system path, or null: a file uri's path, an external-storage document's path under
     * the external storage directory, else the _data column.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The id is the volume, a colon, then the relative path; limit 2 keeps later colons
            // inside the path. For example, primary:Download/a.txt gives the external storage
            // directory plus /Download/a.txt, and any other volume gives null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            return "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
        }
        return query(context, uri, MediaStore.MediaColumns.DATA);
    }

    private static String query(Context context, Uri uri, String column) {
        // Try-with-resources closes the cursor on every return, and a null cursor is simply not
        // closed.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            // getColumnIndex returns -1 when the provider leaves the column out of its result.
            int index = cursor.getColumnIndex(column);
            return index < 0 ? null : cursor.getString(index);
        }
    }
}
