/*
 * Streams the file through MessageDigest in 8 KB chunks and writes the digest out as hex. A read
 * or algorithm failure is logged and gives null, and the stream is closed on every path.
 */
package org.welnedor.android.taxi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * MD5 of a file's bytes as 32 lower-case hex digits; the upload URL (API.fileUpload) names a file
 * by it.
 */
public class MD5 {

    /** Returns null when the file can't be read. */
    public static String calculateMD5(File file) {
        // Declared outside the try so the finally block can close it; it stays null when opening
        // the file fails.
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // b & 0xff gives an int from 0 to 255, so byte -1 prints as ff; %02x pads 10 to
                // 0a, so each of the 16 bytes gives exactly two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Timber.e(e, "calculateMD5 %s", file);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure to close is only logged, and the hash already computed is still
                    // returned.
                    Timber.e(e, "close %s", file);
                }
            }
        }
    }
}
