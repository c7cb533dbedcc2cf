/*
 * Checks that a viewer still reaches a paired camera when the camera's recorded host does not
 * answer: once through a relay address, and once through the camera's onion address. Each test
 * starts a camera phone in a temporary folder and pairs with it over loopback. It then swaps the
 * host for one that cannot resolve, so the link has to take its internet route. A status request
 * over that link must come back with a battery field, and the phone is shut down after every test.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.KeyedRelay;
import standin.Phone;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FallbackRoutesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;
    private final Context app = RuntimeEnvironment.getApplication();

    @After public void turnOff() {
        if (phone != null) phone.quit();
    }

    /** The camera phone paired with this viewer, whose own address no longer answers. */
    private JSONObject pairedCamera() throws Exception {
        phone = CameraTest.camera(folder);
        // Pairing runs on the phone's side with up to 20 seconds to finish, over loopback, using
        // the code the current Watch holds.
        JSONObject cam = phone.await(() -> Core.pair(new JSONObject().put("host", "127.0.0.1"), Watch.current.code), 20_000);
        // Names under the reserved .invalid domain never resolve, so the direct route fails and
        // only the fallbacks are left.
        return cam.put("host", "camera.invalid");
    }

    private JSONObject status(JSONObject cam) throws Exception {
        return phone.await(() -> {
            try (Core.Link link = new Core.Link(cam, false)) {
                // The route is asserted inside the exchange, so a status that came back over some
                // other route would still fail the test.
                assertEquals(Core.Link.INTERNET, link.route);
                link.out.writeUTF("status");
                return new JSONObject(link.in.readUTF());
            }
        }, 40_000);
    }

    @Test public void viewerReachesTheCameraThroughTheKeyedRelay() throws Exception {
        Core.prefs(app).edit().putString("lang", "en").putString("relay", "127.0.0.1").commit();
        try (KeyedRelay relay = KeyedRelay.start()) {
            JSONObject cam = pairedCamera().put("relay", "127.0.0.1");
            assertTrue(status(cam).has("battery"));
        }
    }

    @Test public void viewerReachesTheCameraThroughItsOnion() throws Exception {
        Core.prefs(app).edit().putString("lang", "en").putBoolean("remoteTorFallback", true).commit();
        JSONObject cam = pairedCamera();
        // The onion address is polled for up to 30 seconds until Remote.valid accepts it, and only
        // then goes into the camera record.
        assertTrue(phone.until(() -> Remote.valid(Remote.address(app)), 30_000));
        cam.put("onion", Remote.address(app));
        assertTrue(status(cam).has("battery"));
    }
}
