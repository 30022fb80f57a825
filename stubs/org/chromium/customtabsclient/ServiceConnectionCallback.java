// Stand-in for org.chromium.customtabsclient.ServiceConnectionCallback (not served): the two
// notifications ViewRecordActivity implements, given by ServiceConnection beside it.
package org.chromium.customtabsclient;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {

    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
