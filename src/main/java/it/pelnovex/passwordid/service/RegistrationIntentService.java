/*
 * Subscribes this app instance to its push topics on a worker thread: each name in TOPICS, then a
 * topic literally named "topics". Any exception along the way is reported to crash reporting and
 * marks the token as not sent by writing false to "sentTokenToServer".
 */
package it.pelnovex.passwordid.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import it.pelnovex.passwordid.LoggerSetup;

public class RegistrationIntentService extends IntentService {

    // abbonamento del topic di PW_ID
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegistrationIntentService");
        LoggerSetup.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            FirebaseInstanceId.getInstance().getToken();

            // Subscribe to topic channels
            subscribeTopics();

            // Subscribed separately from the TOPICS loop, so both "global" and "topics" end up
            // subscribed.
            FirebaseMessaging.getInstance().subscribeToTopic("topics");

        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            FirebaseCrash.report(e);
        }

    }

    private void subscribeTopics() {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        for (String topic : TOPICS) {
            pubSub.subscribeToTopic(topic);
        }
    }

}
