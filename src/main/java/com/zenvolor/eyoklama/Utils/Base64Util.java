package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Util {

    /**
     * Decodes into a file and returns a file Uri. Returns null when the string fails the format
     * check or the decoder, or the file write throws.
     */
    public static Uri base64ToUri(Context context, String base64) {
        if (!isValidBase64(base64)) {
            // Invalid Base64 string
            return null;
        }

        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);

            // Save the decoded data to a file
            File file = saveByteArrayToFile(context, data, "base64image");

            // Convert the file to a Uri
            return Uri.fromFile(file);
        } catch (IOException | IllegalArgumentException e) {
            // Invalid Base64 string, or error saving file occurred
            Log.e("Base64Util", "Error saving file: " + e.getMessage());
        }

        return null;
    }

    private static boolean isValidBase64(String base64) {
        // Needs at least one character, so an empty string is rejected. Line breaks, as the
        // encoder wraps its output, pass; any other whitespace fails the match.
        return base64.matches("[A-Za-z0-9+/\\n]+[=]{0,2}\\n?");
    }

    /**
     * The fixed file name means each call overwrites the file written by the previous one.
     */
    private static File saveByteArrayToFile(Context context, byte[] data, String fileName) throws IOException {
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "base64_files");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
        return file;
    }

    public static String uriToBase64(Context context, Uri uri) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT wraps the output into lines separated by newline characters.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
