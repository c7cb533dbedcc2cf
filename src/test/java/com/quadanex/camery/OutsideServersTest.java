/*
 * Runs the app end to end against local servers that answer for the outside services it uses: an
 * internet relay, cloud drive storage, a premium check, an update site and an AI account sign-in.
 * One OutsideServers instance is started on first use and kept for every test. Each test starts
 * its own Phone in a temporary folder, drives the screens through tap and MainTest's view search,
 * and polls with phone.until until the expected state shows. phone.events and phone.links record
 * what the system was asked to do, and phone.go and phone.back move through opened pages. After
 * each test the phone quits and any published update manifest is deleted.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.OutsideServers;
import standin.Phone;
import standin.UpdatePublisher;
import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideServersTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One program for all the tests, as on a machine: the app's HTTP connections outlive a test,
     * and would find a restarted server's old ones closed.
     */
    private static OutsideServers servers;
    private Phone phone;
    private Context app;

    @Before public void start() throws Exception {
        // The static field is filled only by the first test that runs; every later test reuses the
        // same servers.
        if (servers == null) servers = OutsideServers.start(java.nio.file.Files.createTempDirectory("outside-servers").toFile());
        app = RuntimeEnvironment.getApplication();
        Core.prefs(app).edit().putString("lang", "en").commit();
    }

    @After public void stop() {
        if (phone != null) phone.quit();
        // Deleting the manifest leaves no newer release for the next test; delete simply returns
        // false when there is none.
        new File(servers.updates(), "updates/camery.json").delete();
    }

    @Test public void viewerReachesTheCameraThroughTheInternetRelay() throws Exception {
        phone = CameraTest.camera(folder);
        // The relay has up to 20 seconds to come online before pairing, because the invitation
        // used below is read from it.
        assertTrue(phone.until(InternetRelay::online, 20_000));
        JSONObject cam = phone.await(() -> Core.pair(new JSONObject().put("host", "127.0.0.1"), Watch.current.code), 20_000);
        // The camera's address no longer answers; its published invitation does.
        cam.put("host", "camera.invalid").put("bridge", InternetRelay.invitation(app));
        JSONObject status = phone.await(() -> {
            try (Core.Link link = new Core.Link(cam, false)) {
                // The route is asserted inside the exchange, so a reply over the local network
                // would not pass.
                assertEquals(Core.Link.INTERNET, link.route);
                link.out.writeUTF("status");
                return new JSONObject(link.in.readUTF());
            }
        }, 30_000);
        assertTrue(status.toString(), status.has("battery"));
    }

    /** A short clip of the app's own encoder, named as Watch names it, in the camera's clip folder. */
    private File clip() throws Exception {
        // The clip is 320 by 240 with 8 << 20, that is 8388608, as its size argument. The frame
        // buffer takes one and a half bytes per pixel: 320 * 240 * 3 / 2 = 115200.
        Clip clip = new Clip(Core.clips(app), 320, 240, 0, "motion", 8 << 20, System.currentTimeMillis());
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < 6; i++) {
            // Each frame is one flat byte value, 60, 80 and so on up to 160 for frames 0 to 5, so
            // no two frames are the same.
            java.util.Arrays.fill(frame, (byte) (60 + i * 20));
            // Timestamps are 125 ms apart from the current elapsed time, so the six frames span
            // 625 ms.
            clip.frame(frame, android.os.SystemClock.elapsedRealtime() + i * 125);
        }
        return clip.finish();
    }

    private File stored(String name) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(servers.drive().toPath())) {
            // The walk is closed by try-with-resources. The result is the first file anywhere
            // under the drive folder with exactly that name, or null if there is none.
            return files.filter(path -> path.getFileName().toString().equals(name)).findFirst()
                    .map(java.nio.file.Path::toFile).orElse(null);
        }
    }

    @Test public void driveBackupUploadsTheClipsOfTheChosenAccount() throws Exception {
        Core.prefs(app).edit().putString("role", "camera").commit();
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        File recorded = clip();
        // An older clip that came out empty is backed up as it is, and holds up nothing.
        File empty = new File(Core.clips(app), (Long.parseLong(recorded.getName().substring(0, 13)) - 60_000) + ".mp4");
        assertTrue(empty.createNewFile());
        DriveSettings.drive(main);
        String uploaded = "uploaded." + Phone.ACCOUNT + "." + recorded.getName();
        assertTrue(phone.until(() -> Core.prefs(app).contains(uploaded), 30_000));
        assertEquals("", Core.prefs(app).getString("driveError", ""));
        // The empty clip is stored with length 0, and the recorded one is stored byte for byte.
        assertEquals(0, stored(empty.getName()).length());
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(stored(recorded.getName()).toPath()));
    }

    private void tap(String label) {
        android.view.View row = MainTest.find(phone.activity().getWindow().getDecorView(), label);
        assertTrue(label + " in " + MainTest.texts(phone.activity().getWindow().getDecorView()), row != null);
        row.performClick();
    }

    /** True once a line of what the system did (browser pages, installs...) holds the text. */
    private boolean saw(String text) {
        // The events list is copied before it is streamed, so the scan works on a fixed list while
        // the phone keeps adding lines.
        return java.util.List.copyOf(phone.events).stream().anyMatch(line -> line.contains(text));
    }

    private boolean shows(String label) {
        return MainTest.find(phone.activity().getWindow().getDecorView(), label) != null;
    }

    @Test public void cloudDestinationConnectsAndTakesTheNewClips() throws Exception {
        Core.prefs(app).edit().putString("role", "camera").commit();
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        main.openSettings("cloud");
        tap("Connect Google Drive");
        // The service's page opens in the browser, where the user picks the folder.
        assertTrue(phone.until(() -> !phone.links.isEmpty(), 20_000));
        phone.go(1);
        assertTrue(phone.until(() -> saw("Folder connected"), 20_000));
        // Back from the browser, the page shows the pending connection.
        phone.back();
        tap("Finish connecting Google");
        // Connecting is finished once CloudDrive.enabled turns true after the finishing tap.
        assertTrue(phone.until(() -> CloudDrive.enabled(app), 20_000));
        File recorded = clip();
        byte[] bytes = Files.readAllBytes(recorded.toPath());
        CloudDrive.sync(app);
        // Sync has finished with the clip once the local file is gone; the stored copy is then
        // compared with the bytes read before the sync.
        assertTrue(phone.until(() -> !recorded.exists(), 20_000));
        assertArrayEquals(bytes, Files.readAllBytes(stored(recorded.getName()).toPath()));
    }

    @Test public void premiumCheckFindsTheFreeState() throws Exception {
        Core.prefs(app).edit().putString("role", "viewer").commit();
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        main.openSettings("premium");
        tap("Restore a purchase");
        // The checkout page opens in the browser and says that nothing is sold there.
        assertTrue(phone.until(() -> saw("payments are not taken"), 20_000));
        phone.back();
        // The check button is polled for because the settings page has to come back into view
        // after the browser.
        assertTrue(phone.until(() -> shows("Check my subscription"), 20_000));
        tap("Check my subscription");
        assertTrue(phone.until(() -> shows("No active subscription was found"), 20_000));
        // The free result is also stored in CameryPremium's prefs under state.
        assertEquals("free", CameryPremium.prefs(app).getString("state", ""));
        assertTrue(shows("Cameras without a watermark"));
    }

    private String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // With no dialog, or the latest one closed, this is an empty string, so the contains
        // checks keep polling.
        return dialog == null || !dialog.isShowing() ? "" : MainTest.texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test public void updateCheckOffersOnlyANewerRelease() throws Exception {
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        main.openSettings("about");
        tap("Check for updates");
        assertTrue(phone.until(() -> dialogText().contains("There is no newer release for this device."), 20_000));
        // Each dialog is dismissed before the next check, so dialogText reads only the new one.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // A package signed with another key is refused after its download.
        UpdatePublisher.publish(servers.updates(), "0.8.0", 72, true);
        tap("Check for updates");
        assertTrue(phone.until(() -> dialogText().contains("Download update"), 20_000));
        // The positive button of the offer dialog starts the download.
        click(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.until(() -> dialogText().contains("Could not download or verify the update"), 20_000));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        UpdatePublisher.publish(servers.updates(), "0.8.0", 72, false);
        tap("Check for updates");
        assertTrue(phone.until(() -> dialogText().contains("Camery 0.8.0") && dialogText().contains("Download update"), 20_000));
        click(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.until(() -> dialogText().contains("Update verified"), 20_000));
        // Install is allowed before the last click. The final check expects a package installer
        // line with version 0.8.0, code 72 and the byte size of the published file.
        phone.allow("install");
        click(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.until(() -> java.util.List.copyOf(phone.events).contains(
                "Package installer: com.quadanex.camery 0.8.0 (72), " + new File(servers.updates(),
                        "descargas/camery/Camery-0.8.0.apk").length() + " bytes"), 20_000));
    }

    private void click(int button) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Sign-in as the user does it: the viewer's button, the sign-in page, and back to the app. */
    private Main signIn() throws Exception {
        Core.prefs(app).edit().putString("role", "viewer").commit();
        phone = Phone.start(folder.newFolder());
        Main main = (Main) phone.activity();
        main.openSettings("ai");
        tap("Connect to ChatGPT");
        // Sign-in first opens a single authorize link. Following it gives a single camery: link
        // back into the app, which the second go(1) opens.
        assertTrue(phone.until(() -> phone.links.size() == 1 && phone.links.get(0).contains("/authorize/continue"), 20_000));
        phone.go(1);
        assertTrue(phone.until(() -> phone.links.size() == 1 && phone.links.get(0).startsWith("camery:"), 20_000));
        phone.go(1);
        return main;
    }

    @Test public void chatGptSignInConnectsTheAccount() throws Exception {
        Main main = signIn();
        assertTrue(phone.until(() -> shows("Plan usage authorized"), 20_000));
        ViewerAiAccount.Status status = ViewerAiAccount.status(main);
        assertTrue(status.connected && status.planEnabled);
    }

    @Test public void motionWorkAnalysesTheEventPhotoWithTheVisionModel() throws Exception {
        Main main = signIn();
        assertTrue(phone.until(() -> ViewerAiAccount.status(main).planEnabled, 20_000));
        // Photo analysis needs its own authorization for the signed-in account, after the plan is
        // enabled.
        assertTrue(ViewerAiAccount.authorizePhotos(main, ViewerAiAccount.status(main).accountId));
        JSONObject cam = new JSONObject().put("id", "cam1").put("token", "t1").put("fp", "ff").put("name", "Hall")
                .put("host", "camera.invalid");
        Core.prefs(app).edit().putBoolean("alerts", true)
                .putString("cams", new org.json.JSONArray().put(cam).toString()).commit();
        org.robolectric.Shadows.shadowOf(phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // CameraTest.figure(true) encoded as a JPEG becomes the photo of the event.
        javax.imageio.ImageIO.write(CameraTest.figure(true), "jpeg", jpeg);
        long now = System.currentTimeMillis();
        String file = String.format("%013d.mp4", now - 2000);
        MotionInbox inbox = MotionInbox.get(app);
        // Unlike MotionInboxTest, this passes now - 2000 and true for the fixed arguments, with
        // the current policy snapshot.
        inbox.receive(cam, 1, file, "motion", true, now - 2000, true, MotionRules.snapshot(app, "cam1"),
                MotionRules.consentGeneration(app), now);
        // saveOriginal attaches the JPEG to the job that next returns, so the photo is in place
        // before Alerts processes it.
        inbox.saveOriginal(inbox.next(now), jpeg.toByteArray(), 0);
        Alerts alerts = org.robolectric.Robolectric.buildService(Alerts.class).create().get();
        alerts.run = true;
        // processNext runs on the phone's side with up to 30 seconds, since the analysis goes
        // through the local servers.
        assertTrue(phone.await(alerts::processNext, 30_000));
        MotionInbox.Entry entry = MotionInbox.history(app, cam, file);
        assertEquals("Person", entry.result.label(app));
        // The result label and the stored picture both stay with the clip's entry for this camera.
        assertTrue(MotionInbox.picture(app, cam, file) != null);
    }
}
