/*
 * Wraps a Context to build and post notifications on the single channel id "default". The
 * constructor registers that channel on Android 8.0 and later, so a helper must exist before
 * anything is posted. getNotification builds either an ongoing progress notification or a tappable
 * one that opens a PendingIntent. notify and cancelNotification post and remove notifications by
 * id through a NotificationManager that is fetched once and kept.
 */
package kiwi.file.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class NotificationHelper extends ContextWrapper {
    /**
     * Every builder names this id; on Android 8.0 and later it must match the channel the
     * constructor creates.
     */
    public static final String WAVE_CHANNEL = "default";

    private NotificationManager manager;    // Notification Manager

    public NotificationHelper(Context context) {
        super(context);

        // 안드로이드 버전이 오레오(8.0) 이상인 경우, 알림 채널 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id does not change its importance,
            // so constructing a helper more than once is harmless.
            NotificationChannel defaultChannel = new NotificationChannel(
                    WAVE_CHANNEL,
                    getString(R.string.noti_channel_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setLightColor(Color.GREEN);
            // The channel's lock-screen setting is private, while each builder below asks for
            // public visibility.
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getManager().createNotificationChannel(defaultChannel);
        }
    }

    // Notification Builder By Android Build Versions
    public NotificationCompat.Builder getNotification(String title, String body, int progress) {
        // Android O보다 버전이 아래인 경우, Support Library 활용
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Both version branches build the same notification; the channel id is only used from
            // Android 8.0 on.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), WAVE_CHANNEL);

            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            // setOngoing keeps the user from swiping it away, so the caller removes it with
            // cancelNotification.
            notificationBuilder.setContentTitle(title).setContentText(body)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Progress is out of 100; for example 40 shows the bar 40% full. At exactly 100 the
            // bar is removed and only the body shows, but the notification stays ongoing.
            notificationBuilder.setProgress(100, progress,false);

            if(progress == 100) {
                notificationBuilder.setProgress( 0, 0, false );
                notificationBuilder.setContentText(body);
            }

            return notificationBuilder;
        }

        // Android O버전 이상인 경우, Notification Channel 설정됨.
        else {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), WAVE_CHANNEL);

            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            notificationBuilder.setContentTitle(title).setContentText(body)
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setProgress(100, progress,false);

            if(progress == 100) {
                notificationBuilder.setProgress( 0, 0, false );
                notificationBuilder.setContentText(body);
            }

            return notificationBuilder;
        }
    }
    /**
     * Builds a notification that is not ongoing and opens resultPendingIntent when tapped.
     */
    public NotificationCompat.Builder getNotification(String title, String body, PendingIntent resultPendingIntent) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), WAVE_CHANNEL);

            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            notificationBuilder.setContentTitle(title).setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setVibrate(new long[]{0L});
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


            return notificationBuilder;
        }

        else {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), WAVE_CHANNEL);

            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            notificationBuilder.setContentTitle(title).setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setVibrate(new long[]{0L});
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


            return notificationBuilder;
        }
    }

    // Send Notification
    public void notify(int id, NotificationCompat.Builder notification) {
        // The builder is turned into a Notification here, so changes made to it after
        // getNotification still take effect.
        getManager().notify(id, notification.build());
    }

    // Get Notification Manager
    private NotificationManager getManager() {
        // Fetched on first use and cached; the constructor reaches this first on Android 8.0 and
        // later.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public void cancelNotification(int num) {
        // Takes the same id that was passed to notify.
        getManager().cancel(num);
    }

    private int getSmallIcon() {
        // Both builders use the platform's sync status icon.
        return android.R.drawable.stat_notify_sync;
    }

}
