// Stand-in for the Custom Tabs client helper org.chromium.customtabsclient.CustomTabsHelper (not served):
// only the members ViewRecordActivity calls, written from its calls on the PackageManager.
package org.chromium.customtabsclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public final class CustomTabsHelper {

    /** Pacchetto del browser scelto per le custom tab; null finche' non e' scelto, o se nessuno le supporta. */
    public static String sPackageNameToUse;

    private CustomTabsHelper() {
    }

    /**
     * Vero quando l'indirizzo dell'intent e' aperto anche da un'app che non e' un browser: un pacchetto
     * che lo risolve ma non risolve un indirizzo web senza host.
     */
    public static boolean hasSpecializedHandlerIntents(Context context, Intent intent) {
        // Here a handler counts as specialized when its package does not also open a bare http
        // address. The Chromium helper instead checks each handler's resolved filter for data
        // authorities and paths.
        PackageManager pm = context.getPackageManager();
        Set<String> browsers = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            if (!browsers.contains(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }
}
