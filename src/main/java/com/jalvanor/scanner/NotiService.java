/*
 * Foreground service that shows upload progress for one document in a single notification. A start
 * without "update" creates the notification channel and builder and promotes the service to the
 * foreground. Later starts with "update" change the progress on the same builder and re-post the
 * notification under the same id. When the progress reaches docSize, the notification turns into a
 * dismissible "complete" message with no progress bar.
 */
package com.jalvanor.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import compat.ChannelFactory;

public class NotiService extends Service {
    /**
     * Both startForeground and notify use this id, so each update replaces the one notification
     * instead of adding a new one.
     */
    public final int notificationId = 100;
    public NotificationCompat.Builder notificationBuilder;

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean isUpdateNoti = intent.getBooleanExtra("update", false);
        String docName = intent.getStringExtra("docName");
        // Defaults: docSize is 1 and an update without "progress" counts as 1. So an update with
        // neither extra gives 1 of 1 and marks the upload complete.
        int docSize = intent.getIntExtra("docSize", 1);
        int docProgress = isUpdateNoti ? intent.getIntExtra("progress", 1) : 0;
        boolean isFirst = false;
        // A non-update start builds notificationBuilder. An update start reuses it; one that reaches
        // a new instance, after the system killed the old one, builds it first.
        if (!isUpdateNoti || notificationBuilder == null) {
            isFirst = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    // On API 26 and above the channel is created on every first start; the system
                    // keeps an existing channel with the same id.
                    NotificationChannel channel = ChannelFactory.createChannel();
                    ChannelFactory.applyDefaults(channel);
                    ChannelFactory.applyOptions(channel);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notificationBuilder = new NotificationCompat.Builder(this, "Easy Scanner");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(getString(
                    R.string.uploading_doc_s_d_d, docName, 0, docSize));
            notificationBuilder.setSmallIcon(R.drawable.ic_status_presented);
            notificationBuilder.setAutoCancel(true);
            // This is overwritten straight away by updateNotiProgress. The first post therefore
            // shows a determinate bar, at 0 of docSize for a new upload.
            notificationBuilder.setProgress(docSize, 0, true);
        }
        updateNotiProgress(docName, docProgress, docSize, isFirst);

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after a
        // kill; onStartCommand reads extras from the intent without a null check.
        return START_NOT_STICKY;
    }

    /**
     * Always sets a determinate bar and a text of progress over size before the completion check.
     * For example, progress 2 and size 5 shows the bar at 2 of 5 with the text for 2 and 5.
     */
    public final void updateNotiProgress(String docName, int docProgress, int docSize, boolean isFirst) {
        notificationBuilder.setProgress(docSize, docProgress, false);
        notificationBuilder.setContentText(
                getString(R.string.uploading_doc_s_d_d, docName, docProgress, docSize));

        // The check uses exact equality, so with size 3 only progress 3 counts as complete; a
        // progress past the size is never treated as done.
        if (docProgress == docSize) {
            boolean isRtl;
            // Any exception while reading the layout direction counts as left-to-right.
            try {
                isRtl = getResources().getConfiguration().getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL;
            } catch (Exception ignore) {
                isRtl = false;
            }
            if (!isRtl) {
                notificationBuilder.setOngoing(false);
                notificationBuilder.setContentTitle(
                        getString(R.string.uploading_doc_s_complete, docName));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
            } else {
                notificationBuilder.setOngoing(false);
                notificationBuilder.setContentTitle(
                        getString(R.string.uploading_doc_s_complete, docName));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
            }
        }

        // The first call for a builder promotes the service to the foreground. Later calls only
        // re-post the notification through the NotificationManager.
        if (isFirst) {
            Log.d("NotiService", "updateNotiProgress: start foreground");
            startForeground(notificationId, notificationBuilder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }
}
