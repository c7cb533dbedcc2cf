package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Phone;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void useAsCameraStartsWatchAndOpensPairing() throws Exception {
        Core.prefs(RuntimeEnvironment.getApplication()).edit().putString("lang", "en").commit();
        Phone phone = Phone.start(folder.getRoot());
        Main main = (Main) phone.activity();
        MainTest.find(main.getWindow().getDecorView(), "Use as camera").performClick();
        assertTrue(phone.until(() -> "pair".equals(main.page), 20_000));
        assertEquals("camera", Core.prefs(main).getString("role", ""));
        assertNotNull(Watch.current);
        phone.quit();
    }

    /** The camera phone as a person starts it: "Use as camera" on the first start. */
    static Phone camera(TemporaryFolder folder) throws Exception {
        Phone phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        MainTest.find(main.getWindow().getDecorView(), "Use as camera").performClick();
        assertTrue(phone.until(() -> Watch.current != null && "pair".equals(main.page), 20_000));
        return phone;
    }

    @Test public void motionIsRecordedOnlyWhileDetectionIsOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Core.prefs(app).edit().putString("lang", "en").putString("detectionMode", "off").commit();
        Phone phone = camera(folder);
        phone.run(6000);
        assertEquals(0, Core.files(app).length);
        Core.prefs(app).edit().putString("detectionMode", "motion").commit();
        assertTrue(phone.until(() -> Core.files(app).length > 0, 40_000));
        String clip = Core.files(app)[0].getName();
        assertEquals("motion", Events.get(app).kind(clip));
        assertTrue(Core.files(app)[0].length() > 0);
        phone.quit();
    }
}
