/*
 * Sizes the camera preview to fill its view and decodes QR text from NV21 preview frames, reading
 * only their luminance plane.
 */
package com.quadanex.camery;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

final class ScanFrame {
    // Size of the sensor image scaled to cover the view.
    // A quarter-turned display swaps the sensor's axes first.
    static int[] cover(int view_w, int view_h, int sensor_w, int sensor_h, int angle) {
        // Example: view 1080x2000, sensor 1280x720, angle 90 swaps the sensor to 720x1280; scale =
        // max(1.5, 1.5625), giving 1125x2000. One axis overflows and none falls short, and ceil
        // keeps rounding from leaving a gap.
        if (angle % 180 != 0) {
            int swap = sensor_w;
            sensor_w = sensor_h;
            sensor_h = swap;
        }
        double scale = Math.max(view_w / (double) sensor_w, view_h / (double) sensor_h);
        return new int[] {(int) Math.ceil(sensor_w * scale), (int) Math.ceil(sensor_h * scale)};
    }

    static String read(byte[] nv21, int w, int h) {
        // Frames under 32 pixels a side, or shorter than w*h bytes, yield null; the long cast
        // keeps w*h from overflowing int.
        if (nv21 == null || w < 32 || h < 32 || nv21.length < (long) w * h) return null;
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // For example, a 1280x720 frame crops a 720x720 square at (280, 0); a miss on both images
        // returns null.
        int side = Math.min(w, h);
        PlanarYUVLuminanceSource full = new PlanarYUVLuminanceSource(nv21, w, h, 0, 0, w, h, false);
        // The central square is tried first, then the whole frame.
        for (LuminanceSource source : new LuminanceSource[] {
                full.crop((w - side) / 2, (h - side) / 2, side, side),
                full})
            try {
                return new QRCodeReader().decode(
                        new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            } catch (ReaderException miss) {/* next image */}
        return null;
    }
}
