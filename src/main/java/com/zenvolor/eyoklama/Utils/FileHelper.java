/*
 * Covers the app's file chores: building paths, checking and deleting files, packing one file into
 * a zip and reading a file back whole as Base64 text. zipFile writes an archive that
 * convertZipToBase64 can then turn into a string; the two share only the path the caller passes.
 */
package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.util.Base64;

import com.zenvolor.eyoklama.Utils.Interfaces.FileHelperInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One instance for the whole app, holding the application context. Document paths are in the
 * app's private files folder.
 */
public class FileHelper implements FileHelperInterface {

    /**
     * Created on the first getInstance call and kept for the process, so the context passed on any
     * later call is ignored.
     */
    private static FileHelper instance;
    private final Context context;

    private FileHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FileHelper getInstance(Context context) {
        if (instance == null)
            instance = new FileHelper(context);

        return instance;
    }

    @Override
    public String getDocumentPathWith(String fileName) {
        return new File(context.getFilesDir(), fileName).getPath();
    }

    @Override
    public boolean isFileExist(String filePath) {
        return new File(filePath).exists();
    }

    @Override
    public void removeFileIfExist(String filePath) {
        File file = new File(filePath);
        if (file.exists())
            file.delete();
    }

    /**
     * Writes a zip holding only sourceFile, under its own name. An existing zip is overwritten.
     */
    @Override
    public void zipFile(File sourceFile, File zipFile) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
             InputStream input = new FileInputStream(sourceFile)) {
            zip.putNextEntry(new ZipEntry(sourceFile.getName()));

            // Copies in 8192-byte chunks; a 20000-byte file is read as 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0)
                zip.write(buffer, 0, length);

            zip.closeEntry();
        } catch (IOException e) {
            // An IOException is printed and not rethrown, so the caller gets no sign that the zip
            // was not written in full.
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's bytes as one line of Base64, with no line breaks.
     */
    @Override
    public String convertZipToBase64(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];

        try (InputStream input = new FileInputStream(file)) {
            int offset = 0;
            int length;
            // read may return fewer bytes than asked, so the loop carries on from offset until the
            // array is full or the stream ends.
            while (offset < bytes.length && (length = input.read(bytes, offset, bytes.length - offset)) > 0)
                offset += length;
        }

        // Every 3 bytes become 4 characters, so a 10-byte file gives 16 characters, with NO_WRAP
        // keeping them on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
