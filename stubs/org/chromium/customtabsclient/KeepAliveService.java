// Stand-in for org.chromium.customtabsclient.KeepAliveService (not served): the service that
// ViewRecordHolder names in the Custom Tabs KEEP_ALIVE extra. The browser binds to it while a tab
// is in front, which keeps this app's process alive; it does nothing else.
package org.chromium.customtabsclient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
