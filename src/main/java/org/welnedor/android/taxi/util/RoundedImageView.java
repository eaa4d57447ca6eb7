/*
 * Draws the image's drawable as a center-cropped picture clipped to a rounded rectangle. On every
 * onDraw, getBitmapFromDrawable renders the drawable into a new bitmap the size of the view, and
 * onDraw paints that bitmap through a shader along a rounded-rectangle path. When no drawable is
 * set, drawing falls back to the normal ImageView behaviour. setCornerRadius changes the shared
 * radius and invalidates, so the next onDraw uses the new value.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    /**
     * Corner radius in the same pixel units as the view bounds; it starts at 50 until
     * setCornerRadius changes it.
     */
    private float cornerRadius = 50;
    private Paint paint;
    private Path path;
    private RectF rect;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so paint, path and rect exist before any draw and are
     * reused on every frame.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmapFromDrawable();
        if (bitmap != null) {
            // CLAMP repeats the bitmap's edge pixels wherever the path extends past the bitmap.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale;
            float dx = 0;
            float dy = 0;

            // Compares aspect ratios by cross-multiplying, which avoids division. The bitmap is
            // created at the view's own size, so both products are equal. The else branch
            // therefore runs with scale 1 and dy 0.
            if (bitmap.getWidth() * getHeight() > getWidth() * bitmap.getHeight()) {
                scale = getHeight() / (float) bitmap.getHeight();
                dx = (getWidth() - bitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = getWidth() / (float) bitmap.getWidth();
                dy = (getHeight() - bitmap.getHeight() * scale) * 0.5f;
            }

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            rect.set(0, 0, getWidth(), getHeight());
            path.reset();
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            // Only pixels inside the rounded path are painted, which cuts off the corners.
            canvas.drawPath(path, paint);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Returns null when there is no drawable, which makes onDraw fall back to super.
     * Bitmap.createBitmap rejects a zero width or height, so this needs the view to be laid out
     * first.
     */
    private Bitmap getBitmapFromDrawable() {
        if (getDrawable() == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale;
        float dx = 0;
        float dy = 0;

        // Calculate the scale mode as center crop
        if (getDrawable().getIntrinsicWidth() * getHeight() > getWidth() * getDrawable().getIntrinsicHeight()) {
            // Example: a 200x100 drawable in a 100x100 view gives 200*100 > 100*100, so scale =
            // 100/100 = 1 and dx = (100 - 200)*0.5 = -50. The extra width is split evenly off both
            // sides.
            scale = getHeight() / (float) getDrawable().getIntrinsicHeight();
            dx = (getWidth() - getDrawable().getIntrinsicWidth() * scale) * 0.5f; // Center the image horizontally
        } else {
            scale = getWidth() / (float) getDrawable().getIntrinsicWidth();
            dy = (getHeight() - getDrawable().getIntrinsicHeight() * scale) * 0.5f; // Center the image vertically
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        canvas.setMatrix(matrix);
        // Bounds are set to the intrinsic size so that the canvas matrix alone does the scaling
        // and centering.
        getDrawable().setBounds(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getDrawable().draw(canvas);

        return bitmap;
    }

    /**
     * Takes effect on the next draw because invalidate schedules onDraw, which rebuilds the path
     * from this value.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate(); // Re-draw the view
    }
}
