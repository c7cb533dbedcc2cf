/*
 * Checks that LiveSurface draws one camera's picture blurred and another's sharp. Three cameras a,
 * b and c are saved in the viewer's preferences before Main starts. The same fine checkerboard is
 * then drawn through a 640x360 LiveSurface for camera a and for camera c. The two results are
 * compared by how much horizontally neighbouring pixels differ.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerBlurTest {
    /** Mean difference between horizontal neighbours in the middle of the picture. */
    private static double detail(Bitmap picture) {
        // Only the lowest 8 bits of each ARGB pixel, the blue channel, are compared, which is
        // enough for black and white checks. Reading stays in the middle half to avoid edge
        // effects, and x + 1 is always inside the picture because x stops at three quarters of the
        // width.
        long sum = 0, count = 0;
        for (int y = picture.getHeight() / 4; y < picture.getHeight() * 3 / 4; y++) {
            for (int x = picture.getWidth() / 4; x < picture.getWidth() * 3 / 4; x++) {
                sum += Math.abs((picture.getPixel(x, y) & 255) - (picture.getPixel(x + 1, y) & 255));
                count++;
            }
        }
        return (double) sum / count;
    }

    private static Bitmap drawn(Main main, String cameraId, Bitmap frame) {
        LiveSurface surface = new LiveSurface(main, cameraId);
        surface.show(frame, 0);
        surface.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        surface.layout(0, 0, 640, 360);
        Bitmap out = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(out));
        return out;
    }

    @Test public void markedCameraLosesFineDetailAndOthersDoNot() throws Exception {
        JSONArray cams = new JSONArray();
        for (String id : new String[]{"a", "b", "c"}) cams.put(new JSONObject().put("id", id).put("name", id));
        Core.prefs(RuntimeEnvironment.getApplication()).edit().putString("role", "viewer")
                .putString("cams", cams.toString()).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Bitmap checks = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 640; x++) checks.setPixel(x, y, (x / 3 + y / 3) % 2 == 0 ? 0xff000000 : 0xffffffff);
        double sharp = detail(drawn(main, "a", checks));
        double blurred = detail(drawn(main, "c", checks));
        assertTrue("unmarked " + sharp, sharp > 50);
        // A blur must bring that mean under a fifth of the sharp one, for example below 17 when
        // the sharp mean is 85.
        assertTrue("marked " + blurred, blurred < sharp / 5);
        assertTrue(!checks.isRecycled());
    }
}
