/*
 * Whenever the messaging token is refreshed, posts it to a server with the device model, OS
 * release and display language. The server's base URL is read from the "token_server_url"
 * preference, with a built-in fallback. The call is asynchronous. Both outcomes end in
 * registrationComplete, which records the result and notifies in-app listeners.
 */
package it.pelnovex.passwordid.service;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fensavel.http.MyRequestInterface;
import com.fensavel.http.dto.ServerResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import it.pelnovex.common.logger.LogFacade;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // A new adapter is built on each refresh, so a changed preference takes effect at the next
        // refresh; request logging is turned off.
        RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(PreferenceManager.getDefaultSharedPreferences(this).getString("token_server_url", "http://sync-server.example:8969/api/"))
                .build();

        MyRequestInterface api = adapter.create(MyRequestInterface.class);
        api.GcmTokenReg(refreshedToken, Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault().getDisplayLanguage(), new Callback<ServerResponse>() {
            @Override
            public void success(ServerResponse rp, Response response) {
                LogFacade.infoTagged("MyInstanceIDLS", rp.message);
                registrationComplete(true);

            }

            @Override
            public void failure(RetrofitError error) {
                LogFacade.infoTagged("MyInstanceIDLS", error.toString());
                registrationComplete(false);

            }
        });


    }

    /**
     * Stores whether the token reached the server under "sentTokenToServer", the same key
     * RegistrationIntentService sets to false on failure. It then sends the local
     * "registrationComplete" broadcast that listeners can react to.
     */
    private void registrationComplete(boolean sent) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
