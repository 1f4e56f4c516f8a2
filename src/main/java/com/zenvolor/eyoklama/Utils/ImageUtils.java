package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saved images go to the app's cache folder under the given name.
 */
public class ImageUtils {

    /**
     * Returns the display name the content provider gives, or else the Uri's last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;

        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                fileName = cursor.getString(0);
            cursor.close();
        }

        if (fileName == null)
            fileName = uri.getLastPathSegment();

        return fileName;
    }

    /**
     * Writes the bitmap as a PNG, replacing an earlier file of the same name, and returns its path.
     * A failed write is only printed, and the path is returned all the same.
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap, String name) {
        File file = new File(context.getCacheDir(), name);

        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getPath();
    }

    public static void deleteImageFile(Context context, String name) {
        File file = new File(context.getCacheDir(), name);
        if (file.exists())
            file.delete();
    }
}
