/*
 * Hashes a string with SHA-1 over its ISO-8859-1 bytes and returns 40 lowercase hex characters.
 * Characters outside Latin-1 become the charset's replacement byte before hashing.
 */
package com.zenvolor.eyoklama.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

    // Returns the SHA-1 hash of the ISO-8859-1 bytes as lowercase hex.
    public static String SHA1(String pin) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        byte[] bArray = pin.getBytes("iso-8859-1");
        mDigest.update(bArray, 0, bArray.length);
        byte[] digest = mDigest.digest();
        return convertToHex(digest);
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two digits, high nibble first, as the loop runs twice. For byte
            // 0xA5, sign extension gives 0xFFFFFFA5. After >>> 4 and the mask this is 0xA, so 'a'
            // then '5'.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buffer.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) (('a' - 10) + halfbyte));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buffer.toString();
    }
}
