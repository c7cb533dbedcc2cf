/*
 * Stand-in for YuvImage's JPEG encoder under Robolectric, whose native graphics lack it: the NV21
 * picture is turned into RGB and handed to Bitmap's own JPEG encoder.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class PhoneYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect area, int quality, OutputStream stream) {
        // YUY2 data, which YuvImage encodes too, gives false.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight();
        // Constructor strides are ignored, rows taken as width bytes, and an area outside the
        // picture is not refused with IllegalArgumentException as in YuvImage.
        int[] pixels = new int[area.width() * area.height()];
        for (int y = 0; y < area.height(); y++) {
            for (int x = 0; x < area.width(); x++) {
                int column = area.left + x, row = area.top + y;
                int luma = (data[row * width + column] & 255) - 16;
                int chroma = width * height + (row / 2) * width + (column & ~1);
                int v = (data[chroma] & 255) - 128, u = (data[chroma + 1] & 255) - 128;
                pixels[y * area.width() + x] = rgb(luma, u, v);
            }
        }
        Bitmap picture = Bitmap.createBitmap(pixels, area.width(), area.height(), Bitmap.Config.ARGB_8888);
        try {
            return picture.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            picture.recycle();
        }
    }

    /** One pixel from luma less 16 and the chroma values less 128 (BT.601). */
    static int rgb(int luma, int u, int v) {
        int r = clamp((298 * luma + 409 * v + 128) >> 8);
        int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
        int b = clamp((298 * luma + 516 * u + 128) >> 8);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
