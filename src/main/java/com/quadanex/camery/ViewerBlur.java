package com.quadanex.camery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The blurred picture of a watermarked camera: a strong downscale that the caller stretches back
 * with a filtering paint, so faces and plates are unreadable while the scene stays recognisable.
 * One instance per view, UI thread only; the result is reused while the source is the same bitmap.
 */
final class ViewerBlur {
    /** Longest side of the blurred copy in pixels. */
    private static final int SIZE = 24;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap source;
    private Bitmap blurred;

    /** Never recycles source, which LiveSurface also hands to the camera controls. */
    Bitmap image(Bitmap source) {
        if (source != this.source || blurred == null) {
            float scale = Math.min(1f, (float) SIZE / Math.max(source.getWidth(), source.getHeight()));
            blurred = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            // createScaledBitmap hands back source itself when no scaling is needed.
            if (blurred == source) blurred = source.copy(source.getConfig(), false);
            this.source = source;
        }
        return blurred;
    }

    /** Draws the view's bitmap blurred where ImageView would draw it; false for any other drawable. */
    boolean thumbnail(Canvas canvas, ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return false;
        bounds.set(drawable.getBounds());
        view.getImageMatrix().mapRect(bounds);
        bounds.offset(view.getPaddingLeft(), view.getPaddingTop());
        paint.setAlpha(view.getImageAlpha());
        int saved = canvas.save();
        canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
        canvas.drawBitmap(image(bitmap), null, bounds, paint);
        canvas.restoreToCount(saved);
        return true;
    }
}
