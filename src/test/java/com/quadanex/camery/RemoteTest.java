/*
 * Tests Remote's per-camera fallback settings and its SOCKS client step. cam builds camera records
 * that share the host, the fingerprint and a relay of paired.example with followRelay set, and
 * differ only in id and token. The tests check three things: a fallback server entered under one
 * camera's advanced options applies to that camera only, learned onion addresses stay with their
 * own camera, and socks sends the named host and port to a local peer.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
public class RemoteTest {
    private static JSONObject cam(String id, String token) throws Exception {
        return new JSONObject().put("id", id).put("token", token).put("fp", "ff").put("name", id)
                .put("host", "localhost").put("relay", "paired.example").put("followRelay", true);
    }

    @Test public void fallbackRelayIsStoredForThatCameraOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject first = cam("one", "t1"), second = cam("two", "t2");
        Core.prefs(app).edit().putString("role", "viewer").putString("lang", "en")
                .putString("cams", new JSONArray().put(first).put(second).toString()).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.manage(first);
        MainTest.find(main.getWindow().getDecorView(), "Advanced options").performClick();
        MainTest.find(main.getWindow().getDecorView(), "This viewer\u2019s fallback server").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText is the field the fallback server is typed into.
        EditText field = MainTest.first(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("relay.home.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("relay.home.example", Remote.relayFor(main, first));
        // The second camera is untouched and still resolves to the relay it was paired with.
        assertEquals("paired.example", Remote.relayFor(main, second));
    }

    @Test public void learnKeepsEachCamerasOnionApart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two distinct 56-character names ending in .onion.
        String a = "a".repeat(56) + ".onion", b = "b".repeat(56) + ".onion";
        Remote.learn(app, cam("one", "t1"), new JSONObject().put("onion", a));
        Remote.learn(app, cam("two", "t2"), new JSONObject().put("onion", b));
        // Fresh records with the same id and token read the addresses back, so the lookup goes by
        // the record's values, not by the object.
        assertEquals(a, Remote.remembered(cam("one", "t1")));
        assertEquals(b, Remote.remembered(cam("two", "t2")));
    }

    @Test public void socksAsksThePeerForTheNamedHostAndPort() throws Exception {
        // Port 0 takes any free port, and the server listens only on loopback with a backlog of
        // one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    // Reads time out after 5 seconds, so a stalled exchange fails instead of
                    // hanging the test.
                    peer.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                    byte[] greeting = new byte[3];
                    in.readFully(greeting);
                    // SOCKS5 greeting: version 5 offering one method, no authentication. The reply
                    // 5, 0 accepts that method.
                    assertArrayEquals(new byte[]{5, 1, 0}, greeting);
                    out.write(new byte[]{5, 0});
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // SOCKS5 CONNECT with address type 3, a domain name, which comes as a length
                    // byte, the name bytes and then a two-byte port.
                    assertArrayEquals(new byte[]{5, 1, 0, 3}, head);
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    int port = in.readUnsignedShort();
                    out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 80});
                    return new String(name, StandardCharsets.US_ASCII) + ":" + port;
                } catch (Exception e) {
                    // Wrapping the error lets a failed assertion or read surface through
                    // asked.get().
                    throw new RuntimeException(e);
                }
            });
            try (Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
                socket.setSoTimeout(5000);
                Remote.socks(socket, "camera.onion", 48216);
            }
            // get waits for the peer task and throws if it failed, so the peer's assertions count
            // too.
            assertEquals("camera.onion:48216", asked.get());
        }
    }
}
