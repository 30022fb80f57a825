// Stand-in for org.chromium.customtabsclient.ServiceConnection (not served): a
// CustomTabsServiceConnection of android.support.customtabs 28.0.0 that hands the bound client to a
// ServiceConnectionCallback (ViewRecordActivity).
package org.chromium.customtabsclient;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnection extends CustomTabsServiceConnection {

    // weak, so a bound service does not keep a finished activity alive
    private final WeakReference<ServiceConnectionCallback> callback;

    public ServiceConnection(ServiceConnectionCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        ServiceConnectionCallback target = callback.get();
        if (target != null) {
            target.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionCallback target = callback.get();
        if (target != null) {
            target.onServiceDisconnected();
        }
    }
}
