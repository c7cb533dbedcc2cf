/*
 * Works through queued motion alerts one job at a time from MotionInbox and turns each into a
 * notification. For a job with a policy and current consent, it takes the photo from a stored
 * original or fetches it from the camera over a Core.Link. It then shrinks the photo to at most
 * 768 px, sends it to MotionClassifier and records the decision with a preview JPEG. After any
 * slow step it checks again that the service is still active, consent still holds and the camera
 * is still linked. Only once the reloaded job reaches stage 2 is MotionNotice asked to deliver it.
 * close() may run on another thread and cancels a fetch in flight through the shared volatile
 * download field.
 */
package com.quadanex.camery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class MotionWork {
    /**
     * Retry window in milliseconds, counted from job.received; once 180 s have passed, a failing
     * job is closed as unconfirmed instead of postponed.
     */
    private static final long MAX_WAIT = 180_000L;
    /**
     * Upper bound on the photo size the camera may declare in fetch; 131073 bytes or more is
     * rejected before any bytes are read.
     */
    private static final int MAX_JPEG = 128 * 1024;
    private final Alerts service;
    /**
     * Set only while fetch runs and cleared in its finally block, so close() cancels a live
     * download or nothing at all.
     */
    private volatile Core.Dial download;

    MotionWork(Alerts service) {
        this.service = service;
    }

    void close() {
        // Reads the field once into a local so a concurrent reset to null between the check and
        // cancel() cannot cause a NullPointerException.
        Core.Dial current = download;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Returns false when no job is due or the service is inactive, and true when a job was
     * handled, even if it was only forgotten. Being synchronized, it never runs two jobs at once
     * on the same instance.
     */
    synchronized boolean next() throws Exception {
        MotionInbox inbox = MotionInbox.get(service);
        long now = System.currentTimeMillis();
        MotionInbox.Job job = inbox.next(now);
        if (job == null) return false;
        JSONObject info = MotionInbox.linked(service, job.camera, job.binding);
        if (info == null) {
            // The camera binding is gone, so every queued job and shown notice for that binding is
            // dropped.
            inbox.forget(job.binding);
            MotionNotice.forget(service, job.binding, job.camera);
            return true;
        }
        // Returns before any inbox change, so the job stays queued for a later call.
        if (!active()) return false;
        // Stage 1 is closed as unconfirmed with reason "interrupted" and stage 0 is analyzed. With
        // consent, any other stage skips this step and goes straight to the reload.
        if (job.policy != null && consent(job)) {
            if (job.stage == 1) unconfirmed(inbox, job, "interrupted");
            else if (job.stage == 0) analyze(inbox, job, info);
        } else {
            inbox.ordinary(job);
        }
        if (!active()) return false;
        // Reloads the job because analyze, unconfirmed or ordinary may have changed its stage in
        // the inbox; only stage 2 continues to delivery.
        MotionInbox.Job reloaded = inbox.reload(job);
        if (reloaded == null || reloaded.stage != 2) return true;
        // Consent is checked again because it may have been withdrawn while the classifier was
        // running.
        if (reloaded.policy != null && !consent(reloaded)) {
            inbox.ordinary(reloaded);
            reloaded = inbox.reload(reloaded);
        }
        // Re-reads the link because the binding may have been removed during analysis.
        info = MotionInbox.linked(service, job.camera, job.binding);
        if (info == null) {
            inbox.forget(job.binding);
            MotionNotice.forget(service, job.binding, job.camera);
            return true;
        }
        if (reloaded != null && active() && MotionNotice.allowed(service)) {
            MotionNotice.deliver(service, info, reloaded, inbox.annotated(reloaded));
            // Marked delivered only after deliver returns; if deliver throws, the job is not
            // marked.
            inbox.delivered(reloaded);
        }
        return true;
    }

    private boolean active() {
        // A missing role preference defaults to the empty string, which fails the "viewer" check.
        return service.run && "viewer".equals(Core.prefs(service).getString("role", "")) &&
            Core.prefs(service).getBoolean("alerts", false) && MotionNotice.allowed(service);
    }

    private boolean consent(MotionInbox.Job job) {
        // A job queued under an older consent generation fails here and falls back to the ordinary
        // path.
        return MotionRules.enabled(service, job.camera) &&
            MotionRules.consentGeneration(service) == job.generation;
    }

    /**
     * Every early exit either records a decision, postpones through retry, forgets the binding, or
     * returns with the job untouched when the service is inactive or submitting refuses.
     */
    private void analyze(MotionInbox inbox, MotionInbox.Job job, JSONObject info) throws Exception {
        if (!job.hasPhoto) {
            inbox.decide(job, MotionClassifier.Result.unconfirmed("missingPhoto"), null);
            return;
        }
        if (!ViewerAiAccount.status(service).planEnabled) {
            inbox.decide(job, MotionClassifier.Result.unconfirmed("authorization"), null);
            return;
        }
        byte[] raw;
        int rotation;
        // A stored original is reused, so a job retried after an earlier fetch does not download
        // again.
        if (job.stored) {
            raw = inbox.original(job);
            rotation = job.rotation;
        } else {
            Core.Dial current = new Core.Dial();
            download = current;
            Photo photo;
            try {
                photo = fetch(info, job, current);
            } catch (IOException e) {
                if (!active()) return;
                // fetch throws this message only when the camera answers "denied"; the binding
                // info is invalidated instead of retried.
                if ("Access".equals(e.getMessage())) {
                    service.invalidate(info);
                    return;
                }
                retry(inbox, job, "network");
                return;
            } catch (JSONException e) {
                photo = null;
            } catch (Exception e) {
                if (active()) retry(inbox, job, "network");
                return;
            } finally {
                download = null;
            }
            if (!active()) return;
            if (MotionInbox.linked(service, job.camera, job.binding) == null) {
                inbox.forget(job.binding);
                MotionNotice.forget(service, job.binding, job.camera);
                return;
            }
            if (!consent(job)) {
                inbox.ordinary(job);
                return;
            }
            if (photo == null) {
                inbox.decide(job, MotionClassifier.Result.unconfirmed("missingPhoto"), null);
                return;
            }
            raw = photo.jpeg;
            rotation = photo.rotation;
            // The original is saved before classification so that a later unconfirmed decision can
            // still attach the image.
            inbox.saveOriginal(job, raw, rotation);
        }
        if (raw == null) {
            inbox.decide(job, MotionClassifier.Result.unconfirmed("missingPhoto"), null);
            return;
        }
        // Offline devices postpone the job rather than submitting to the classifier.
        if (!online(service)) {
            retry(inbox, job, "network");
            return;
        }
        Bitmap upright = upright(raw, rotation);
        if (upright == null) {
            inbox.decide(job, MotionClassifier.Result.unconfirmed("missingPhoto"), null);
            return;
        }
        Bitmap preview = null;
        try {
            if (!active()) return;
            if (!consent(job)) {
                inbox.ordinary(job);
                return;
            }
            if (MotionInbox.linked(service, job.camera, job.binding) == null) {
                inbox.forget(job.binding);
                MotionNotice.forget(service, job.binding, job.camera);
                return;
            }
            // The original bytes are sent unchanged only if they need no rotation, fit 768 px and
            // were not rescaled. Example: a 640×480 photo at rotation 0 is sent as is, while a
            // 1280×720 photo becomes 768×432 and is re-encoded.
            byte[] normalized = rotation == 0 && upright.getWidth() <= 768 && upright.getHeight() <= 768 &&
                unscaled(raw, upright) ? raw : jpeg(upright);
            if (normalized == null) {
                inbox.decide(job, MotionClassifier.Result.unconfirmed("missingPhoto"), null);
                return;
            }
            // Classification proceeds only if the inbox accepts the move to submitting; otherwise
            // the job is left as the inbox holds it.
            if (!inbox.submitting(job)) return;
            MotionClassifier.Result result;
            try {
                result = MotionClassifier.analyze(service, job.camera, normalized, job.policy);
            } catch (Exception e) {
                // A classifier failure becomes an unconfirmed decision, not a retry.
                result = MotionClassifier.Result.unconfirmed("interrupted");
            }
            if (!active()) return;
            if (!consent(job)) {
                inbox.ordinary(job);
                return;
            }
            if (MotionInbox.linked(service, job.camera, job.binding) == null) {
                inbox.forget(job.binding);
                MotionNotice.forget(service, job.binding, job.camera);
                return;
            }
            if (result == null) result = MotionClassifier.Result.unconfirmed("invalidResponse");
            // preview may be null or may be upright itself; the finally block recycles upright
            // only once either way.
            preview = MotionClassifier.preview(upright, result);
            inbox.decide(job, result, jpeg(preview != null ? preview : upright));
        } finally {
            if (preview != null && preview != upright) preview.recycle();
            upright.recycle();
        }
    }

    /**
     * Compares the JPEG header dimensions with the decoded bitmap; a match means upright did not
     * scale the image.
     */
    private static boolean unscaled(byte[] raw, Bitmap bitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
        return options.outWidth == bitmap.getWidth() && options.outHeight == bitmap.getHeight();
    }

    private void retry(MotionInbox inbox, MotionInbox.Job job, String reason) {
        long now = System.currentTimeMillis();
        // A clock earlier than job.received, a spent window or five attempts ends retries with an
        // unconfirmed decision carrying the given reason.
        if (now < job.received || now - job.received >= MAX_WAIT || job.attempts >= 5) {
            unconfirmed(inbox, job, reason);
            return;
        }
        // Exponential backoff capped at one minute, never past the waiting window.
        long delay = Math.min(60_000L, 10_000L << Math.min(3, job.attempts));
        // Example: received at 0 s, attempts 2, now 150 s gives a delay of 40 s, so the job is due
        // at 190 s, which is clamped to the 180 s deadline.
        inbox.postpone(job, Math.min(job.received + MAX_WAIT, now + delay));
    }

    /**
     * Attaches the stored original, made upright and re-encoded, when one exists; otherwise the
     * decision carries no image.
     */
    private void unconfirmed(MotionInbox inbox, MotionInbox.Job job, String reason) {
        byte[] original = job.stored ? inbox.original(job) : null;
        Bitmap bitmap = original == null ? null : upright(original, job.rotation);
        try {
            inbox.decide(job, MotionClassifier.Result.unconfirmed(reason), bitmap != null ? jpeg(bitmap) : null);
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * True when the active network reports internet capability; whether that network is validated
     * is not checked.
     */
    private static boolean online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null || manager.getActiveNetwork() == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        );
    }

    /**
     * Sends "eventPhoto" with seq and file, reads a JSON header, then reads exactly the declared
     * number of image bytes. try-with-resources closes the link on every path.
     */
    private static Photo fetch(JSONObject info, MotionInbox.Job job, Core.Dial dial) throws Exception {
        try (Core.Link link = new Core.Link(info, false, dial)) {
            link.out.writeUTF("eventPhoto");
            link.out.writeLong(job.seq);
            link.out.writeUTF(job.file);
            link.out.flush();
            JSONObject response = new JSONObject(link.in.readUTF());
            if (!response.getBoolean("ok")) {
                if ("denied".equals(response.optString("error"))) throw new IOException("Access");
                return null;
            }
            int bytes = response.getInt("bytes");
            int rotation = response.getInt("rotation");
            long capturedAt = response.getLong("capturedAt");
            // Every echoed field must match the job and the capture time must be positive on both
            // sides. Rotation must be a right-angle multiple and the size must lie between 4 and
            // MAX_JPEG, or the result is null.
            if (response.getLong("seq") != job.seq || !job.file.equals(response.getString("file")) ||
                capturedAt <= 0 || job.photoAt <= 0 || capturedAt != job.photoAt ||
                !"image/jpeg".equals(response.getString("mime")) ||
                rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270 ||
                bytes < 4 || bytes > MAX_JPEG) return null;
            byte[] jpeg = new byte[bytes];
            link.in.readFully(jpeg);
            // The minimum of 4 bytes makes both indexes valid; the first two bytes must be the
            // JPEG start-of-image marker FF D8.
            if ((jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8) return null;
            return new Photo(jpeg, rotation);
        }
    }

    private static Bitmap upright(byte[] jpeg, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode rejects non-JPEG data, sides over 4096 px and images over 5
        // megapixels before any pixels are allocated.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (!"image/jpeg".equals(options.outMimeType) || options.outWidth <= 0 ||
            options.outHeight <= 0 || options.outWidth > 4096 || options.outHeight > 4096 ||
            (long) options.outWidth * options.outHeight > 5_000_000L) return null;
        Bitmap raw = LiveView.decodeFrame(jpeg, rotation);
        if (raw == null) return null;
        int longest = Math.max(raw.getWidth(), raw.getHeight());
        // Example: a 1920×1080 frame has longest side 1920 and becomes 768×432; Math.max keeps
        // extreme aspect ratios at least 1 px wide.
        if (longest <= 768) return raw;
        Bitmap scaled = Bitmap.createScaledBitmap(raw, Math.max(1, raw.getWidth() * 768 / longest),
            Math.max(1, raw.getHeight() * 768 / longest), true);
        // createScaledBitmap can return the same instance, so the source is recycled only when it
        // differs.
        if (scaled != raw) raw.recycle();
        return scaled;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)) return null;
        // Output over 220,000 bytes at quality 80 is re-encoded at quality 60; the second result
        // is not checked against that size.
        if (output.size() > 220_000) {
            output.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output)) return null;
        }
        return output.toByteArray();
    }

    static final class Photo {
        final byte[] jpeg;
        final int rotation;

        Photo(byte[] jpeg, int rotation) {
            this.jpeg = jpeg;
            this.rotation = rotation;
        }
    }
}
