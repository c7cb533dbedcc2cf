package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import standin.Phone;
import standin.PhoneCamera;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @After public void turnOff() {
        if (phone != null) phone.quit();
    }

    @Test public void scanReadsTheCamerasPairingQr() throws Exception {
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        JSONObject payload = new JSONObject().put("v", 1).put("host", "camera.home.example")
                .put("code", "0123456789abcdef");
        File picture = folder.newFile("qr.png");
        try (FileOutputStream png = new FileOutputStream(picture)) {
            PairingQr.encode(main, payload.toString()).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        PhoneCamera.show(picture);
        AtomicReference<JSONObject> found = new AtomicReference<>();
        ScanView scan = new ScanView(main, new ScanView.Listener() {
            @Override public void found(JSONObject qr) { found.set(qr); }
            @Override public void failed(Exception error) { throw new AssertionError(error); }
        });
        main.addContentView(scan, new FrameLayout.LayoutParams(-1, -1));
        scan.resume();
        assertTrue(phone.until(() -> found.get() != null, 20_000));
        assertEquals(payload.toString(), found.get().toString());
    }
}
