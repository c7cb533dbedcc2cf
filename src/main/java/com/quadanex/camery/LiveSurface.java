/*
 * Shows live camera frames inside a FrameLayout, with a status label, a button that cycles the
 * zoom and a full-screen toggle layered over an inner Preview view. show hands each bitmap to
 * Preview and records its angle and arrival time; imageAt uses these to return the frame only
 * while it is recent and matches. Preview fits the bitmap to the view, applies a 1× to 3× zoom set
 * by pinch or by the button, and pans with one finger, clamping the offsets each time it draws.
 * When the watermark binding is marked, Preview draws a ViewerBlur copy and overlays the watermark
 * away from the expand button. Outside full screen, onMeasure forces a 16:9 height.
 */
package com.quadanex.camery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/** Vista del visor en directo, con zoom y pantalla completa. */
final class LiveSurface extends FrameLayout {
    private final Main main;
    private final Preview preview;
    private final TextView state;
    private final Button zoom;
    private final ImageButton expand;
    private final int overlay;
    /**
     * Formats the zoom factor with at most one decimal, in the locale of the app language.
     */
    private final NumberFormat number;
    /**
     * True in full screen; onMeasure then keeps the parent's height instead of forcing 16:9.
     */
    private boolean expanded;
    private int videoFrameAngle;
    private long videoFrameAt;

    LiveSurface(Main main, String watermark) {
        super(main);
        this.main = main;
        overlay = main.getColor(R.color.video_overlay);
        // The locale follows main.t, so the decimal separator matches the language, for example
        // "1,5×" in Spanish or Catalan and "1.5×" in English.
        number = NumberFormat.getNumberInstance(Locale.forLanguageTag(
                main.t("es", "ca", "en")));
        number.setMaximumFractionDigits(1);
        setClipToOutline(true);
        setBackground(main.surface(main.getColor(R.color.video_surface), 0, 20));
        preview = new Preview(watermark);
        addView(preview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        state = main.text("", 13, true);
        state.setTextColor(main.getColor(R.color.video_text));
        state.setBackground(main.surface(overlay, 0, 16));
        state.setPadding(main.dp(11), main.dp(6), main.dp(11), main.dp(6));
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(state, corner(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        zoom = new Button(main);
        zoom.setAllCaps(false);
        zoom.setMinWidth(0);
        zoom.setMinHeight(0);
        zoom.setPadding(main.dp(8), 0, main.dp(8), 0);
        zoom.setTextColor(main.getColor(R.color.video_text));
        zoom.setTextSize(15);
        zoom.setStateListAnimator(null);
        zoom.setBackground(main.surface(overlay, 0, 16));
        // Each tap steps the zoom up to the next whole level: a scale below 1.99 goes to 2, below
        // 2.99 goes to 3, and anything else returns to 1. After a pinch to 1.5 a tap gives 2;
        // after a pinch to 2.5 a tap gives 3. The margins below the whole numbers absorb float
        // error from pinching.
        zoom.setOnClickListener(v -> preview.setZoom(preview.scale < 1.99f ? 2f
                : preview.scale < 2.99f ? 3f : 1f));
        addView(zoom, corner(ViewGroup.LayoutParams.WRAP_CONTENT, main.dp(48),
                Gravity.BOTTOM | Gravity.START));
        // setMinWidth(0) removed the TextView minimum; this View minimum still keeps the button at
        // least 52 dp wide.
        zoom.setMinimumWidth(main.dp(52));
        // Needs both preview and zoom, because it reads preview.scale and writes the zoom button.
        zoomLabel();
        expand = new ImageButton(main);
        expand.setBackground(main.surface(overlay, 0, 16));
        expand.setScaleType(ImageView.ScaleType.CENTER);
        expand.setPadding(0, 0, 0, 0);
        expand.setOnClickListener(v -> main.fullScreen(this));
        addView(expand, corner(main.dp(48), main.dp(48), Gravity.BOTTOM | Gravity.END));
        // Sets the initial icon and description, which requires expand to exist already.
        full(false);
    }

    /**
     * Builds params for a corner control, with an 8 dp margin on every side.
     */
    private FrameLayout.LayoutParams corner(int width, int height, int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        int margin = main.dp(8);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /** Fuera de pantalla completa la vista mantiene la proporción 16:9. */
    void full(boolean value) {
        expanded = value;
        expand.setImageDrawable(main.glyph(value ? R.drawable.exit_fullscreen
                : R.drawable.fullscreen, main.getColor(R.color.video_text), 22));
        expand.setContentDescription(value
                ? main.t("Salir de pantalla completa", "Surt de la pantalla completa", "Exit full screen")
                : main.t("Pantalla completa", "Pantalla completa", "Full screen"));
        // The aspect rule in onMeasure depends on expanded, so the view must be measured again.
        requestLayout();
    }

    void status(String text, boolean live) {
        // Does nothing when the same text arrives again, so the background is not rebuilt on every
        // status update.
        if (text.contentEquals(state.getText())) return;
        state.setText(text);
        state.setBackground(main.surface(live ? main.getColor(R.color.video_live)
                : overlay, 0, 16));
    }

    /** Muestra un fotograma y recuerda su ángulo y el momento en que llegó. */
    void show(Bitmap frame, int angle) {
        videoFrameAngle = angle;
        videoFrameAt = SystemClock.elapsedRealtime();
        preview.image = frame;
        preview.invalidate();
    }

    /** Imagen actual si tiene ese ángulo, no es anterior a after y tiene menos de dos segundos. */
    Bitmap imageAt(int angle, long after) {
        // Returns the stored bitmap object itself. For example, with a frame of angle 90 shown at
        // 10,000 ms, imageAt(90, 9,500) at 11,200 ms returns it; at 12,000 ms the age is 2000 and
        // fails the "< 2000" test; a call with angle 180 gets null.
        return videoFrameAngle == angle && videoFrameAt >= after
                && SystemClock.elapsedRealtime() - videoFrameAt < 2000L
                ? preview.image : null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height is derived from the width; for example, a width of 1080 gives round(607.5) =
        // 608. A width of 0 leaves the parent's spec unchanged.
        if (!expanded) {
            int width = MeasureSpec.getSize(widthSpec);
            if (width > 0) heightSpec = MeasureSpec.makeMeasureSpec(
                    Math.round(width * 9f / 16f), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private final class Preview extends View {
        /**
         * Bitmap filtering smooths the image when it is scaled up or down.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        /**
         * Reused on every draw to avoid allocating during onDraw.
         */
        private final RectF expandBounds = new RectF();
        private ViewerBlur blur;
        private final CameraWatermark.Binding watermark;
        private final ScaleGestureDetector pinch;
        private Bitmap image;
        /**
         * Kept between 1 and 3 when pinching; the zoom button sets only 1, 2 or 3.
         */
        private float scale = 1f;
        /**
         * Shift of the image centre from the view centre, in pixels; onDraw clamps it.
         */
        private float offsetX;
        private float offsetY;
        private float lastX;
        private float lastY;
        /**
         * Id of the finger that drives panning, or INVALID_POINTER_ID when no finger is down.
         */
        private int pointer = MotionEvent.INVALID_POINTER_ID;

        Preview(String watermark) {
            super(LiveSurface.this.getContext());
            this.watermark = CameraWatermark.bind(this, watermark);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            pinch = new ScaleGestureDetector(LiveSurface.this.getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float old = scale;
                    // The result is clamped, so a scale of 2.8 times a factor of 1.2 (3.36)
                    // becomes 3.
                    scale = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor()));
                    float change = scale / old;
                    // Mantiene fijo el punto entre los dedos al ampliar.
                    offsetX = (offsetX + getWidth() / 2f - detector.getFocusX()) * change
                            - getWidth() / 2f + detector.getFocusX();
                    offsetY = (offsetY + getHeight() / 2f - detector.getFocusY()) * change
                            - getHeight() / 2f + detector.getFocusY();
                    setZoom(scale);
                    return true;
                }
            });
            // Disables quick scale, so a double tap followed by a drag does not zoom.
            pinch.setQuickScaleEnabled(false);
            blur = new ViewerBlur();
        }

        void setZoom(float value) {
            scale = value;
            // At 1× the image recentres. At other scales the offsets are kept and onDraw clamps
            // them.
            if (scale == 1f) offsetX = offsetY = 0f;
            zoomLabel();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap source = image;
            // Nothing is drawn until the first frame arrives.
            if (source == null) return;
            // Example: a 1080×608 view and a 640×480 source give fit = min(1.6875, 1.2667) =
            // 1.2667, so the image is about 811×608. At 1× maxX = 0 and the image is centred; at
            // 2× it is 1621×1216, allowing a pan of about ±270 px horizontally and ±304 px
            // vertically.
            float fit = Math.min((float) getWidth() / source.getWidth(),
                    (float) getHeight() / source.getHeight());
            float width = source.getWidth() * fit * scale;
            float height = source.getHeight() * fit * scale;
            float maxX = Math.max(0f, (width - getWidth()) / 2f);
            float maxY = Math.max(0f, (height - getHeight()) / 2f);
            // Writing the clamped values back into the fields means a drag beyond the edge is not
            // stored and does not need undoing later.
            offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
            offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
            float left = (getWidth() - width) / 2f + offsetX;
            float top = (getHeight() - height) / 2f + offsetY;
            rect.set(left, top, left + width, top + height);
            canvas.drawBitmap(watermark.marked() ? blur.image(source) : source, null, rect, paint);
            // intersect trims rect to the visible part of the view, so the watermark is placed
            // within what is shown. Preview fills this layout at 0,0, so the expand button's
            // bounds are already in Preview coordinates.
            if (watermark.marked() && rect.intersect(0, 0, getWidth(), getHeight())) {
                expandBounds.set(expand.getLeft(), expand.getTop(),
                        expand.getRight(), expand.getBottom());
                CameraWatermark.draw(canvas, rect, main.dp(11), expandBounds);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector receives every event first, so it can follow both fingers even when the
            // switch below ignores the event.
            pinch.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointer = event.getPointerId(0);
                    lastX = event.getX();
                    lastY = event.getY();
                    // When zoomed in, the parents may not intercept, so a drag pans the image; at
                    // 1× they may still take the gesture.
                    getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger always claims the gesture so the pinch is not stolen.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int index = event.findPointerIndex(pointer);
                    if (index >= 0) {
                        float x = event.getX(index);
                        float y = event.getY(index);
                        // Pans only when zoomed in and not pinching. lastX and lastY are still
                        // updated, so panning resumes without a jump.
                        if (!pinch.isInProgress() && scale > 1f) {
                            offsetX += x - lastX;
                            offsetY += y - lastY;
                            invalidate();
                        }
                        lastX = x;
                        lastY = y;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerId(event.getActionIndex()) == pointer) {
                        // When the tracked finger lifts, tracking moves to the other finger: if
                        // the lifting index is 0 it takes 1, otherwise 0. Resetting lastX and
                        // lastY prevents a jump.
                        int replacement = event.getActionIndex() == 0 ? 1 : 0;
                        pointer = event.getPointerId(replacement);
                        lastX = event.getX(replacement);
                        lastY = event.getY(replacement);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }
    }

    /**
     * With one fraction digit at most, a scale of 2 shows as "2×" and 1.5 as "1,5×" in Spanish.
     * The content description adds the value after the label.
     */
    private void zoomLabel() {
        String value = number.format(preview.scale) + "×";
        zoom.setText(value);
        String description = main.t("Zoom del visor", "Zoom del visor", "Viewer zoom");
        zoom.setContentDescription(description + " · " + value);
        zoom.setTooltipText(description);
    }
}
