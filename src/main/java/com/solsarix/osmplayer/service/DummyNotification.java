/*
 * A started-only service that plays nothing and only holds a foreground notification while the
 * floating window is open. The start action builds an ongoing notification and, on Android O and
 * later, creates the low-importance channel first. The stop action removes the notification and
 * stops the service. Any other action, or none, does nothing.
 */
package com.solsarix.osmplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.solsarix.osmplayer.R;

/**
 * Keeps the floating video in the foreground: FloatingVideoView sends
 * "action.floatstartforeground" when it opens and "action.floatstopforeground" when it closes.
 */
public class DummyNotification extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so null is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if ("action.floatstartforeground".equals(action)) {
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("102",
                        getString(R.string.floating_video_channel), NotificationManager.IMPORTANCE_LOW);
                // Creating a channel that already exists with the same id is allowed, so this runs
                // on every start.
                if (manager != null) manager.createNotificationChannel(channel);
                notification = new Notification.Builder(this, "102")
                        .setSmallIcon(R.drawable.play_icon)
                        .setContentTitle(getString(R.string.floating_video_notification))
                        .setOngoing(true)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.play_icon)
                        .setContentTitle(getString(R.string.floating_video_notification))
                        .setOngoing(true)
                        .build();
            }
            startForeground(102, notification);
        } else if ("action.floatstopforeground".equals(action)) {
            // true also removes the notification.
            stopForeground(true);
            stopSelf();
        }
        // Not sticky: if the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }
}
