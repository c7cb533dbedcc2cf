package com.quadanex.camery;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/** The viewer's motion notices on channel "Events", one per alert, tagged by pairing. */
final class MotionNotice {
    private MotionNotice() {}

    static boolean allowed(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationChannel channel = manager.getNotificationChannel("Events");
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void deliver(Context c, JSONObject cam, MotionInbox.Job job, byte[] picture) {
        if (job.silenced) return;
        String text;
        if (job.result == null) {
            text = "continuous".equals(job.kind) ? Core.tr(c, "Continua", "Contínua", "Continuous")
                    : "person".equals(job.kind) ? Core.tr(c, "Persona", "Persona", "Person")
                    : Core.tr(c, "Movimiento", "Moviment", "Motion");
        } else {
            text = (job.changed ? Core.tr(c, "Cambio detectado", "Canvi detectat", "Change detected") + " · " : "")
                    + job.result.label(c);
            String reason = job.result.reasonLabel(c);
            if (!reason.isEmpty()) text += " · " + reason;
        }
        int id = Long.hashCode(job.seq);
        Intent open = new Intent(c, Main.class).putExtra("id", job.camera)
                .putExtra("motionBinding", job.binding).putExtra("notice", id);
        if (job.selectable) open.putExtra("file", job.file); else open.putExtra("history", true);
        Notification.Builder builder = Notification.Builder.recoverBuilder(c,
                Core.note(c, "Events", text, false, open)).setContentTitle(cam.optString("name"));
        Bitmap bitmap = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (bitmap != null) builder.setLargeIcon(bitmap)
                .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
        c.getSystemService(NotificationManager.class).notify(tag(job.binding), id, builder.build());
    }

    static void forget(Context c, String binding, String cameraId) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        for (StatusBarNotification notice : manager.getActiveNotifications()) {
            if (tag(binding).equals(notice.getTag())) manager.cancel(notice.getTag(), notice.getId());
        }
    }

    static void opened(Context c, Intent intent) {
        String binding = intent.getStringExtra("motionBinding");
        if (binding == null || !intent.hasExtra("notice")) return;
        c.getSystemService(NotificationManager.class).cancel(tag(binding), intent.getIntExtra("notice", 0));
    }

    private static String tag(String binding) {
        return "motion:" + binding;
    }
}
