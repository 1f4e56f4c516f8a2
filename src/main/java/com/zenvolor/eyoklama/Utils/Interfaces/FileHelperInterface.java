/*
 * Declares file utilities: building a document path, checking for and removing a file, zipping one
 * file, and Base64-encoding a zip file.
 */
package com.zenvolor.eyoklama.Utils.Interfaces;

import java.io.File;
import java.io.IOException;

public interface FileHelperInterface {
    String getDocumentPathWith(String fileName);

    boolean isFileExist(String filePath);

    void removeFileIfExist(String filePath);

    void zipFile(File absoluteFilePath, File filePath);

    String convertZipToBase64(String filePath) throws IOException;
}
