/*
 * Turns an image referenced by a URI string into a resized, orientation-corrected JPEG thumbnail
 * and reports it by local broadcast. onHandleIntent copies the source into the cache directory
 * with makeTempImageCopy. processThumbnail then reads the copy's EXIF orientation, scales it with
 * resizeBitmap, rotates it, optionally stamps a watermark with overlayWatermrk and writes the
 * JPEG. The target dimension and watermark flag reach processThumbnail through fields, which works
 * because the service handles one intent at a time. Both output files use fixed cache names, so
 * each run overwrites the previous one.
 */
package org.welnedor.android.taxi.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.welnedor.android.taxi.R;

public class ImageService extends IntentService {
    public static final String ACTION_IMAGE_PROCESS = "ACTION_IMAGE_PROCESS";
    public static final String INTENT_THUMBNAIL_PATH = "thumbnailPath";
    public static final String INTENT_ORIGIN_IMAGE_PATH = "originImagePath";
    public static final String INTENT_KEEY_ORIGIN_COPY = "keeyOriginCopy";
    public static final String INTENT_TARGET_DIMENSION = "targetDimension";
    public static final String INTENT_WATERMARK = "watermark";
    private static final String TAG = "ImageService";
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private int mTargetDimension;
    private boolean needWatermark;

    public static Intent getThumbnailServiceIntent(Context context, String originImagePath, boolean keepOriginCompy, int targetDimension) {
        Intent intent = new Intent(context, ImageService.class);
        intent.putExtra(INTENT_ORIGIN_IMAGE_PATH, originImagePath);
        intent.putExtra(INTENT_KEEY_ORIGIN_COPY, keepOriginCompy);
        intent.putExtra(INTENT_TARGET_DIMENSION, targetDimension);
        return intent;
    }

    public static Intent getThumbnailServiceIntent(Context context, String originImagePath, boolean keepOriginCompy, int targetDimension, boolean watermark) {
        Intent intent = new Intent(context, ImageService.class);
        intent.putExtra(INTENT_ORIGIN_IMAGE_PATH, originImagePath);
        intent.putExtra(INTENT_KEEY_ORIGIN_COPY, keepOriginCompy);
        intent.putExtra(INTENT_TARGET_DIMENSION, targetDimension);
        intent.putExtra(INTENT_WATERMARK, watermark);
        return intent;
    }

    public ImageService() {
        super("ImageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String imagePath = intent.getStringExtra(INTENT_ORIGIN_IMAGE_PATH);
        boolean keepOriginCopy = intent.getBooleanExtra(INTENT_KEEY_ORIGIN_COPY, false);
        needWatermark = intent.getBooleanExtra(INTENT_WATERMARK, false);
        // A missing dimension extra falls back to 960 pixels for the longer side.
        mTargetDimension = intent.getIntExtra(INTENT_TARGET_DIMENSION, 960);

        // Without a path there is no copy, no thumbnail and no broadcast.
        if (imagePath == null) return;

        File keptOriginImageCopy = null;
        File originImageCopy = null;
        String thumbnailPath = null;

        try {
            originImageCopy = makeTempImageCopy(Uri.parse(imagePath));

            if (!originImageCopy.exists()) {
                throw new FileNotFoundException("Image not found");
            } else {
                thumbnailPath = processThumbnail(originImageCopy);

                // A kept copy is the cache file origin.jpg; its path is broadcast, and the next
                // run replaces the file.
                if (keepOriginCopy) {
                    keptOriginImageCopy = originImageCopy;
                } else {
                    originImageCopy.delete();
                }
            }
        } catch (IOException e) {
            // Any IOException, including the failed decode thrown by processThumbnail, removes the
            // temporary copy and leaves thumbnailPath null, so nothing is broadcast on failure.
            if (originImageCopy != null && originImageCopy.exists()) {
                originImageCopy.delete();
            }
            keptOriginImageCopy = null;
            e.printStackTrace();
        }

        // Receivers of ACTION_IMAGE_PROCESS only hear about successes; the origin path extra is
        // added only when a kept copy still exists.
        if (thumbnailPath != null) {
            Intent fileStatusIntent = new Intent(ACTION_IMAGE_PROCESS);
            fileStatusIntent.putExtra(INTENT_THUMBNAIL_PATH, thumbnailPath);

            if (keepOriginCopy && keptOriginImageCopy != null && keptOriginImageCopy.exists()) {
                fileStatusIntent.putExtra(INTENT_ORIGIN_IMAGE_PATH, keptOriginImageCopy.getAbsolutePath());
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(fileStatusIntent);
        }
    }

    /**
     * Decodes the whole file at full size, then scales it so the longer side equals dimensionLimit
     * and the other side keeps the aspect ratio, truncated. For 4000x3000 and 960, width becomes
     * 960 and height 960/4000*3000 = 720; for 3000x4000 the result is 720x960. Square images take
     * the else branch, and smaller images are enlarged.
     */
    private Bitmap resizeBitmap(String bitmapPath, int dimensionLimit) {
        BitmapFactory.Options imageBounds = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath, imageBounds);
        if (bitmap == null) return null;
        int originWidth = imageBounds.outWidth;
        int originHeight = imageBounds.outHeight;

        int width;
        int height;

        if (originHeight > originWidth) {
            height = dimensionLimit;
            width = (int) (height / (float) originHeight * originWidth);
        } else {
            width = dimensionLimit;
            height = (int) (width / (float) originWidth * originHeight);
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns the byte count, or -1 when the count exceeds Integer.MAX_VALUE and cannot fit an
     * int.
     */
    private int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        if (count > 2147483647L) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Reads in 4 KB chunks until read returns -1 and writes exactly the bytes read each time; the
     * long counter avoids overflow on large streams.
     */
    private long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0L;
        int n = 0;

        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    /**
     * Opens the URI through the content resolver and copies it to cacheDir/origin.jpg. The nested
     * finally blocks close the output stream first and the input stream last, even when copying
     * fails.
     */
    private File makeTempImageCopy(Uri imagePath) throws IOException {
        InputStream inputImage = new FlushedInputStream(getContentResolver().openInputStream(imagePath));
        File tmpSaveFile = new File(this.getCacheDir(), "origin.jpg");
        try {
            FileOutputStream tempImageFileOutputStream = new FileOutputStream(tmpSaveFile);
            try {
                copy(inputImage, tempImageFileOutputStream);
                tempImageFileOutputStream.flush();
            } finally {
                tempImageFileOutputStream.close();
            }
        } finally {
            inputImage.close();
        }

        return tmpSaveFile;
    }

    // Falls back to reading a byte when the wrapped stream skips nothing, until end of stream.
    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // For n = 10, if the inner stream skips 4 and then 0, one byte is read to make
            // progress, which gives a total of 5, and the loop asks for the remaining 5. If that
            // read hits end of stream, the method returns fewer than n.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Maps EXIF orientation strings to rotation degrees: "6" gives 90, "3" gives 180 and "8" gives
     * 270. Any other value, including a missing tag, gives 0, so the image is left unrotated.
     */
    private float getDegree(String exifOrientation) {
        float exifRotateDegree = 0f;
        if (exifOrientation == null) return exifRotateDegree;

        if (exifOrientation.equals("6")) {
            exifRotateDegree = 90f;
        } else if (exifOrientation.equals("3")) {
            exifRotateDegree = 180f;
        } else if (exifOrientation.equals("8")) {
            exifRotateDegree = 270f;
        }

        return exifRotateDegree;
    }

    /**
     * Scales the watermark to fit inside origin, keeping the watermark's own aspect ratio, and
     * centres it. Comparing height-to-width ratios decides which side is filled. An origin of
     * 960x720 (0.75) with a 200x400 watermark (2.0) fills the height, giving 360x720 at x = 300.
     * An origin of 720x960 (1.33) with a 400x200 watermark (0.5) fills the width, giving 720x360
     * at y = 300. The result is a new bitmap.
     */
    public static Bitmap overlayWatermrk(Bitmap origin, Bitmap watermark) {
        int x = 0, y = 0, width, height;
        float fdiff = (float) origin.getHeight() / origin.getWidth();
        float wdiff = (float) watermark.getHeight() / watermark.getWidth();
        if (fdiff < wdiff) {
            height = origin.getHeight();
            width = (int) (height / wdiff);
            if (origin.getWidth() != width) {
                x = (origin.getWidth() - width) / 2;
            }
        } else {
            width = origin.getWidth();
            height = (int) (width * wdiff);
            if (origin.getHeight() != height) {
                y = (origin.getHeight() - height) / 2;
            }
        }

        Bitmap result = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(origin, new Matrix(), null);
        canvas.drawBitmap(watermark, null, new RectF(x, y, width + x,
                height + y), null);

        return result;
    }

    private String processThumbnail(File originImageCopy) throws IOException {
        ExifInterface exif = new ExifInterface(originImageCopy.getAbsolutePath());
        float rotateDegree = getDegree(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(rotateDegree);

        Bitmap decodedImageBitmap = resizeBitmap(originImageCopy.getAbsolutePath(), mTargetDimension);
        if (decodedImageBitmap == null) throw new IOException("Error accessing sampled bitmap file");

        // Rotation is applied to the already scaled bitmap, so the longer side stays at the target
        // dimension after a 90 or 270 degree turn.
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                decodedImageBitmap,
                0,
                0,
                decodedImageBitmap.getWidth(),
                decodedImageBitmap.getHeight(), rotateMatrix, true);

        // createBitmap can return the same instance when nothing changes, as with a 0 degree
        // matrix, and recycling it then would destroy the bitmap still in use.
        if (decodedImageBitmap != rotatedBitmap) {
            decodedImageBitmap.recycle();
        }

        if (needWatermark) {
            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.img_watermark);
            rotatedBitmap = overlayWatermrk(rotatedBitmap, watermark);
        }

        File thumbnail = new File(this.getCacheDir(), "thumbnail.jpg");
        FileOutputStream thumbnailImageOutputSteam = new FileOutputStream(thumbnail);
        // The compressed JPEG carries no EXIF orientation, which is why the rotation is baked into
        // the pixels above.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbnailImageOutputSteam);
        thumbnailImageOutputSteam.flush();
        thumbnailImageOutputSteam.close();
        rotatedBitmap.recycle();

        return thumbnail.getAbsolutePath();

    }
}
