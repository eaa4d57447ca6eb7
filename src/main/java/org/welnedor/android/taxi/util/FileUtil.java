package org.welnedor.android.taxi.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for camera pictures: they live in the app's own Pictures folder and are handed to the
 * camera through the app's FileProvider (paths in res/xml/provider_paths.xml).
 */
public class FileUtil {

    /**
     * getUriForFile needs a provider registered under this authority whose configured paths cover
     * the file.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "org.welnedor.android.taxi.fileprovider";

    /** A new empty file "JPEG_yyyyMMdd_HHmmss_*.jpg" in the app's Pictures folder. */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is not available, so a folder in
        // internal storage is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a random part before the suffix, so two pictures taken in the same
        // second still get different names.
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }

    /** A content:// Uri for the file that other apps (the camera) may write to. */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside its configured
        // paths.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }
}
