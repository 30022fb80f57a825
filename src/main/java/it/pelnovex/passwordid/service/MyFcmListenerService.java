/*
 * Turns each incoming push message into a system notification that opens MainActivity when tapped.
 * Title and text come from the message's notification payload. For a data-only message the text
 * comes from the "message" data entry and there is no title. The builder is assembled per API
 * level and handed to NotificationHelper under a fixed id.
 */
package it.pelnovex.passwordid.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.helpers.NotificationHelper;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Holds the application context, refreshed on every message before NotificationHelper is built
     * from it.
     */
    private Context context;
    public MyFcmListenerService() {
        LoggerSetup.init();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        
        String messageBody = message.getData().get("message");
        
        
        message.getFrom();
        message.getMessageId();
        message.getCollapseKey();
        message.getMessageType();
        message.getNotification();
        message.getSentTime();
        message.getTo();
        message.getTtl();

        context = getApplicationContext();

        String from = message.getFrom();
        boolean isGoupMessage = from.startsWith("/topics/");

        RemoteMessage.Notification rn = message.getNotification();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front by finishing the activities above
        // it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the PendingIntent usable for a single launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        final NotificationHelper notificationHelper = new NotificationHelper(context);

        // un messaggio di soli dati non ha la parte notification: il testo e' il suo "message"
        final String title = rn != null ? rn.getTitle() : null;
        final String text = rn != null ? rn.getBody() : messageBody;

        final Notification.Builder builder;
        // The constructor taking a channel id exists only from Android O (API 26), where
        // notifications are posted to a channel; older versions use the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "default";
            builder = new Notification.Builder(notificationHelper.getApplicationContext(),
                    channelId).setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setAutoCancel(true);
        } else {
            builder = new Notification.Builder(notificationHelper.getApplicationContext())
                    .setContentTitle(title).setContentText(text)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setAutoCancel(true);
        }

        // The vibration pattern lists durations in milliseconds, alternating off and on and
        // starting with a wait: 200 off, 300 on, 200 off, 300 on.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{200, 300, 200, 300}).setContentIntent(pendingIntent);

        // setColor exists from Lollipop (API 21); 0xFF0000FF is opaque blue in ARGB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0xFF0000FF);
        }

        // Every message uses id 0, so all notifications share one id.
        final int notificationId = 0;
        notificationHelper.showNotification(notificationId, builder);

    }

}
