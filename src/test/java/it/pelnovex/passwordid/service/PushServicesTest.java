/*
 * Starts the two Firebase-driven services the way the platform would. deliver first checks that
 * the manifest resolves the intent's action to the expected service, then builds and starts that
 * service with Robolectric. The message test reads the posted notification from the shadow
 * NotificationManager. The token test points the token_server_url preference at a local test
 * server, starts the refresh service and polls the sentTokenToServer flag until the background
 * send is done. It then checks what the server received and that the token never reached the log.
 */
package it.pelnovex.passwordid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fensavel.http.TokenServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;
import java.util.Map;

import it.pelnovex.passwordid.activity.MainActivity;

/** A push message shows a notification that opens MainActivity; a token refresh registers the token. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    /** Starts the manifest's service for the intent's action, as Firebase starts it. */
    private static void deliver(Class<? extends Service> service, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app, so the check fails if the manifest maps the
        // action to another service.
        assertEquals(service.getName(), app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0).serviceInfo.name);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static Notification shownNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages are expected under id 0: the second one replaces the first, so this always
        // reads the latest.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensMainActivity() {
        deliver(MyFcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/global").putExtra("google.message_id", "0:1")
                .putExtra("gcm.notification.title", "Novita").putExtra("gcm.notification.body", "Nuova versione"));
        Notification n = shownNotification();
        assertEquals("Novita", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuova versione", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved intent names MainActivity, so tapping the notification opens
        // it.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // a data-only message has no notification part: its "message" is the text
        deliver(MyFcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "123456").putExtra("message", "Solo dati"));
        // This message has no gcm.notification extras, so the shown text comes from its message
        // data key.
        assertEquals("Solo dati", shownNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshSendsTokenToReplacementServer() throws Exception {
        TokenServer server = new TokenServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the URL is in place before the service reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token_server_url", server.getBaseUrl()).commit();
            deliver(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
            // At most 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so
            // results posted back from the sending thread can run.
            for (int i = 0; i < 200 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, server.registrations.size());
            Map<String, String> sent = server.registrations.get(0);
            // Besides the token, the server receives the device model, the OS release and the
            // default locale's display language.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get("token"));
            assertEquals(Build.MODEL, sent.get("model"));
            assertEquals(Build.VERSION.RELEASE, sent.get("version"));
            assertEquals(Locale.getDefault().getDisplayLanguage(), sent.get("language"));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
            // the token goes to the server, not to the log
            for (ShadowLog.LogItem l : ShadowLog.getLogs())
                assertFalse(l.msg, l.msg.contains(sent.get("token")));
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop();
        }
    }
}
