package it.pelnovex.passwordid.service;

import android.os.Build;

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

        RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint("http://sync-server.example:8969/api/")
                .build();

        MyRequestInterface api = adapter.create(MyRequestInterface.class);
        api.GcmTokenReg(refreshedToken, Build.MODEL, Build.VERSION.RELEASE, Locale.getDefault().getDisplayLanguage(), new Callback() {
            @Override
            public void success(Object responseObject, Response response) {
                ServerResponse rp = (ServerResponse) responseObject;
                LogFacade.info("MyInstanceIDLS", rp.message);

            }

            @Override
            public void failure(RetrofitError error) {
                LogFacade.info("MyInstanceIDLS", error.toString());

            }
        });


    }
}
