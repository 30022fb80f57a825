/*
 * Context wrapper that creates the app's notification channels and posts notifications. On API 26
 * and above, each construction creates three channels with the ids default, second and backup.
 * Re-creating a channel that already exists does not reset settings the user changed.
 * showNotification posts the built notification under the given id, and an existing notification
 * with the same id is replaced. The NotificationManager is looked up once and cached in
 * getNotificationManager.
 */
package it.pelnovex.passwordid.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import it.pelnovex.passwords.R;

public final class NotificationHelper extends ContextWrapper
{
    private NotificationManager notificationManager;

    public NotificationHelper(Context context)
    {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel1 = new NotificationChannel("default", getString(R.string.noti_channel_default), NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setLightColor(Color.GREEN);
            // Private lockscreen visibility hides this channel's content on a secure lock screen.
            // The other two channels use public visibility.
            channel1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel("second", getString(R.string.noti_channel_second), NotificationManager.IMPORTANCE_HIGH);
            channel2.setLightColor(Color.BLUE);
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(channel2);

            NotificationChannel channel3 = new NotificationChannel("backup", getString(R.string.noti_channel_backup), NotificationManager.IMPORTANCE_HIGH);
            channel3.setLightColor(Color.BLUE);
            channel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel3.setShowBadge(true);
            getNotificationManager().createNotificationChannel(channel3);
        }
    }

    private NotificationManager getNotificationManager()
    {
        if (notificationManager == null)
        {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void showNotification(int id, Notification.Builder builder)
    {
        getNotificationManager().notify(id, builder.build());
    }

}
