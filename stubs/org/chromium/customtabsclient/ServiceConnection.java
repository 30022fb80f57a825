// Stand-in for org.chromium.customtabsclient.ServiceConnection (not served): a
// CustomTabsServiceConnection of android.support.customtabs 28.0.0 that hands the bound client to a
// ServiceConnectionCallback (ViewRecordActivity, which unbinds it in onDestroy).
package org.chromium.customtabsclient;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

public class ServiceConnection extends CustomTabsServiceConnection {

    /**
     * Held strongly and called without a null check, unlike the Chromium helper, which keeps only
     * a weak reference.
     */
    private final ServiceConnectionCallback callback;

    public ServiceConnection(ServiceConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        callback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        callback.onServiceDisconnected();
    }
}
