package compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * The notification channel of the upload progress, "Easy Scanner" (API 26 and later).
 */
@TargetApi(Build.VERSION_CODES.O)
public class ChannelFactory {

    public static NotificationChannel createChannel() {
        return new NotificationChannel("Easy Scanner", "Easy Scanner", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("Upload progress");
    }

    /** Progress updates come often: no sound, no vibration. */
    public static void applyOptions(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
