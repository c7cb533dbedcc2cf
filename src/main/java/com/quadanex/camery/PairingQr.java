/*
 * Turns a pairing payload into a square QR bitmap in the theme's ink and paper colors. Each
 * candidate is checked by decoding its own luminance with ScanFrame.read, and other masks are
 * tried until one reads back as the exact payload. The last bitmap is cached under a digest of the
 * payload and colors, held only weakly.
 */
package com.quadanex.camery;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

final class PairingQr {
    /**
     * Side length in pixels, used for both the encoder output and the readback check.
     */
    static final int SIZE = 420;
    /**
     * Cache state, shared only through the synchronized encode; the weak reference lets the bitmap
     * be collected once no view holds it.
     */
    private static String lastKey = "";
    private static WeakReference<Bitmap> lastBitmap = new WeakReference<>(null);

    private PairingQr() {}

    static synchronized Bitmap encode(Context context, String payload) throws WriterException {
        int foreground = context.getColor(R.color.qr_ink);
        int background = context.getColor(R.color.qr_paper);
        // Colors are part of the key, so a theme change with the same payload renders a new
        // bitmap.
        String key = Access.digest("pairing-display", new String[] {payload, Integer.toString(foreground),
            Integer.toString(background)});
        Bitmap bitmap = lastBitmap.get();
        // A cached bitmap that was collected or recycled is rendered again.
        if (key.equals(lastKey) && bitmap != null && !bitmap.isRecycled()) return bitmap;
        Bitmap created = Bitmap.createBitmap(pixels(payload, foreground, background),
            SIZE, SIZE, Bitmap.Config.ARGB_8888);
        lastKey = key;
        lastBitmap = new WeakReference<>(created);
        return created;
    }

    static int[] pixels(String payload, int foreground, int background) throws WriterException {
        byte darkLuma = luma(foreground);
        byte lightLuma = luma(background);
        int[] colors = new int[SIZE * SIZE];
        // Per-pixel brightness in the real colors, so the check decodes what the screen shows
        // rather than plain black and white.
        byte[] luminance = new byte[colors.length];
        QRCodeWriter writer = new QRCodeWriter();
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Try the default mask first, then each fixed mask, until the rendered code reads back correctly.
        for (int mask = -1; mask < 8; mask++) {
            if (mask >= 0) hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
            BitMatrix matrix = writer.encode(payload, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int offset = 0;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++, offset++) {
                    boolean dark = matrix.get(x, y);
                    colors[offset] = dark ? foreground : background;
                    luminance[offset] = dark ? darkLuma : lightLuma;
                }
            }
            // Returns only when the decoded text equals the payload exactly.
            if (payload.equals(ScanFrame.read(luminance, SIZE, SIZE))) return colors;
        }
        throw new WriterException("Cannot verify the pairing code");
    }

    /**
     * Weights 299, 587 and 114 sum to 1000, and the +500 rounds to nearest. White 0xFFFFFF gives
     * (255000 + 500) / 1000 = 255, stored as the signed byte -1.
     */
    static byte luma(int color) {
        return (byte)(((((color >> 16) & 255) * 299) + (((color >> 8) & 255) * 587)
            + ((color & 255) * 114) + 500) / 1000);
    }
}
