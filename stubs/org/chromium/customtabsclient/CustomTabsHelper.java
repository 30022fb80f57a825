// Stand-in for the Custom Tabs client helper org.chromium.customtabsclient.CustomTabsHelper (not served):
// only the members ViewRecordActivity calls, written on android.support.customtabs 28.0.0 and the PackageManager.
package org.chromium.customtabsclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class CustomTabsHelper {

    /** Package of the browser chosen for custom tabs; null until chosen, or when none supports them. */
    public static String sPackageNameToUse;

    private CustomTabsHelper() {
    }

    /**
     * True when an app other than a plain browser handles the intent: one of the activities that
     * resolve it declares a filter naming a data authority (a host) or a data path.
     */
    public static boolean hasSpecializedHandlerIntents(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> handlers = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (handlers == null) {
            return false;
        }
        for (ResolveInfo info : handlers) {
            IntentFilter filter = info.filter;
            if (filter != null && (filter.countDataAuthorities() > 0 || filter.countDataPaths() > 0)) {
                return true;
            }
        }
        return false;
    }
}
