/*
 * Exercises MotionInbox, the queue of motion events from cameras, together with MotionRules
 * policies and the Alerts service that posts notices. Each test starts with one stored camera,
 * cam1 named Hall, with alerts on and the notification permission granted. receive feeds in an
 * event with a sequence number, a clip file name and a kind. alerts() builds an Alerts service
 * ready to run, whose processNext handles one queued job. The tests cover duplicates and detection
 * cutoffs, how decide sets changed and silenced, forgetting a camera, and a job whose consent
 * lapsed.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
public class MotionInboxTest {
    private Application app;
    private JSONObject cam;
    private NotificationManager notices;
    /**
     * One fixed time serves the whole test, so clip names and cutoffs line up with the now passed
     * to receive and next.
     */
    private final long now = System.currentTimeMillis();

    @Before public void viewerWithOneCamera() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cam = new JSONObject().put("id", "cam1").put("fp", "ab").put("token", "t1").put("name", "Hall")
                .put("host", "localhost").put("rights", 15);
        Core.prefs(app).edit().putString("role", "viewer").putBoolean("alerts", true).putString("lang", "en")
                .putString("cams", new JSONArray().put(cam).toString()).commit();
        notices = app.getSystemService(NotificationManager.class);
    }

    private String clip(long at) {
        // Names are the millisecond time zero-padded to 13 digits plus .mp4; for example, an at of
        // 42 gives 0000000000042.mp4.
        return String.format("%013d.mp4", at);
    }

    private void receive(long seq, String file, String kind, MotionRules.Policy policy) {
        // Every event here passes true, 0 and false for the fixed arguments, and the consent
        // generation is read at call time, so it is always the current one.
        MotionInbox.get(app).receive(cam, seq, file, kind, true, 0, false, policy,
                MotionRules.consentGeneration(app), now);
    }

    private Alerts alerts() {
        Alerts alerts = Robolectric.buildService(Alerts.class).create().get();
        // run is set by hand, so processNext works on a service that was only created, never
        // started.
        alerts.run = true;
        return alerts;
    }

    @Test public void queuesEachNewEventOnceAndItsNoticeOpensTheClip() throws Exception {
        receive(1, clip(now - 5000), "motion", null);
        // The same seq 1 with the same file arrives twice; the single notice below shows that it
        // is queued only once.
        receive(1, clip(now - 5000), "motion", null);
        receive(2, clip(now - 4000), "continuous", null);
        // Detection turned off on the camera: events up to its cutoff are refused.
        CameryFix.learn(app, cam, new JSONObject().put("detection", "off").put("motionCutoff", now - 3500));
        receive(3, clip(now - 3000), "motion", null);
        receive(4, clip(now - 4500), "motion", null);
        Alerts alerts = alerts();
        assertTrue(alerts.processNext());
        // Only one job reaches a notice. The duplicate seq 1, the continuous seq 2, and seqs 3 and
        // 4, received after detection went off, give none.
        assertFalse(alerts.processNext());
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Hall", notice.extras.getString(Notification.EXTRA_TITLE));
        // The title is the camera's name and the text is the event kind, shown as Motion because
        // the language is en.
        assertEquals("Motion", notice.extras.getString(Notification.EXTRA_TEXT));

        CameryFix.learn(app, cam, new JSONObject().put("detection", "motion"));
        // With detection back on, the same seq 3 is accepted this time and adds a second notice.
        receive(3, clip(now - 3000), "motion", null);
        assertTrue(alerts.processNext());
        assertEquals(2, shadowOf(notices).getAllNotifications().size());

        // Tapping the first notice opens Main on the play page for seq 1's clip, and one of the
        // two notices is gone afterwards.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("play", main.page);
        assertEquals(clip(now - 5000), main.viewingFile);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
    }

    @Test public void decideMarksChangesAndSilencesByTheRules() throws Exception {
        MotionInbox inbox = MotionInbox.get(app);
        JSONObject onePerson = new JSONObject().put("scene", "subjects")
                .put("counts", new JSONObject().put("person", 1).put("face", 0).put("pet", 0).put("animal", 0))
                .put("people", new JSONArray().put(new JSONObject().put("x1", .1).put("y1", .1).put("x2", .5).put("y2", .9)));
        JSONObject twoPets = new JSONObject().put("scene", "subjects")
                .put("counts", new JSONObject().put("person", 0).put("face", 0).put("pet", 2).put("animal", 0))
                .put("people", new JSONArray());
        // Only pets matter, and subject changes are reported.
        assertTrue(MotionRules.setPolicy(app, "cam1", MotionRules.PET, true));
        // Each event carries the snapshot of cam1's policy taken when it is received, so events
        // before and after a setPolicy call hold different rules.
        MotionRules.Policy petsAndChanges = MotionRules.snapshot(app, "cam1");
        receive(1, clip(now - 3000), "motion", petsAndChanges);
        MotionInbox.Job first = inbox.next(now);
        inbox.decide(first, MotionClassifier.classification(onePerson), null);
        // A person with no earlier subjects: no change, and the mask does not select people.
        assertFalse(first.changed);
        assertTrue(first.silenced);
        receive(2, clip(now - 2000), "motion", petsAndChanges);
        // next(now) can return a job already handed out, so reload is applied before decide is
        // called on it.
        MotionInbox.Job second = inbox.reload(inbox.next(now));
        inbox.decide(second, MotionClassifier.classification(onePerson), null);
        assertFalse(second.changed);
        assertTrue(second.silenced);
        receive(3, clip(now - 1000), "motion", petsAndChanges);
        MotionInbox.Job third = inbox.next(now);
        // Earlier jobs are marked delivered until seq 3 comes up; the null check ends the loop if
        // the queue runs dry.
        while (third != null && third.seq != 3) { inbox.delivered(third); third = inbox.next(now); }
        inbox.decide(third, MotionClassifier.classification(twoPets), null);
        // Two pets after a single person is a change of subjects, and pets are in the policy, so
        // this event is marked changed and not silenced.
        assertTrue(third.changed);
        assertFalse(third.silenced);
        MotionInbox.Entry entry = MotionInbox.history(app, cam, clip(now - 1000));
        assertTrue(entry.changed);
        // The history entry for the clip keeps the changed flag and a label built from the counts,
        // 2 pets here.
        assertEquals("2 pets", entry.result.label(app));
        // Without the change rule, the same change of subjects is silenced under a person mask.
        assertTrue(MotionRules.setPolicy(app, "cam1", MotionRules.PERSON, false));
        receive(4, clip(now - 500), "motion", MotionRules.snapshot(app, "cam1"));
        MotionInbox.Job fourth = inbox.reload(inbox.next(now));
        while (fourth.seq != 4) { inbox.delivered(fourth); fourth = inbox.next(now); }
        inbox.decide(fourth, MotionClassifier.classification(onePerson), null);
        // Under the snapshot taken after this setPolicy call, the one-person result is neither
        // marked changed nor silenced.
        assertFalse(fourth.changed);
        assertFalse(fourth.silenced);
    }

    @Test public void forgetDropsTheBindingsJobsAndNotices() throws Exception {
        receive(1, clip(now - 2000), "motion", null);
        receive(2, clip(now - 1000), "person", null);
        Alerts alerts = alerts();
        assertTrue(alerts.processNext());
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // After one job is processed, the camera's binding is in the inbox. forget removes the
        // binding, empties the queue, seq 2 included, and cancels the posted notice.
        assertTrue(MotionInbox.get(app).contains(MotionInbox.binding(cam)));
        MotionInbox.forget(app, cam);
        assertFalse(MotionInbox.get(app).contains(MotionInbox.binding(cam)));
        // next returns null when no job is waiting.
        assertNull(MotionInbox.get(app).next(now));
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
    }

    @Test public void aJobWhosePolicyLapsedIsNotSubmittedAndBecomesAPlainAlert() throws Exception {
        MotionInbox inbox = MotionInbox.get(app);
        assertTrue(MotionRules.setConsent(app, true));
        receive(1, clip(now - 1000), "motion", MotionRules.snapshot(app, "cam1"));
        MotionInbox.Job job = inbox.next(now);
        // Consent withdrawn while the job waited.
        assertTrue(MotionRules.setConsent(app, false));
        // After consent is withdrawn, submitting refuses the waiting job. next then hands it back
        // at stage 2 with no policy, to be sent as a plain alert.
        assertFalse(inbox.submitting(job));
        MotionInbox.Job plain = inbox.next(now);
        assertEquals(2, plain.stage);
        assertNull(plain.policy);
    }
}
