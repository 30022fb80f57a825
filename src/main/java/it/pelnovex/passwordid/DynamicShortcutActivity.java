/*
 * Shows the about screen: a version line plus three WebViews loading what's-new, about and privacy
 * pages from the app's assets, with JavaScript and file access enabled and an empty JsBridge
 * exposed to page scripts as dmctrl. The version comes from PackageManager, and the asset paths
 * for the first two pages come from string resources.
 */
package it.pelnovex.passwordid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import it.pelnovex.common.resources.StringResolver;
import it.pelnovex.passwords.R;

public class DynamicShortcutActivity extends AppCompatActivity {


    TextView versionView;
    WebView whatsNewView;
    WebView aboutView;
    WebView privacyView;


    /**
     * Has no methods, so page scripts see an object named dmctrl but can call nothing on it.
     */
    final class JsBridge {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about);

        String version = "";
        int versionNumber = 0;
        String packageName = getApplication().getPackageName();

        // If the package lookup fails, the line shows an empty version name and code 0.
        try {
            Application application = getApplication();
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            versionNumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // versione non disponibile
        }
        // Resolves the asset paths for the what's-new and about pages; the privacy page uses a
        // fixed file name.
        StringResolver stringResolver = new StringResolver(this.getApplication());

        versionView = (TextView) findViewById(R.id.version_app);
        whatsNewView = (WebView) findViewById(R.id.about_whatsnew);
        aboutView = (WebView) findViewById(R.id.about_app);
        privacyView = (WebView) findViewById(R.id.privacy);

        whatsNewView.getSettings().setAllowFileAccess(true);
        whatsNewView.getSettings().setJavaScriptEnabled(true);
        whatsNewView.addJavascriptInterface(new JsBridge(), "dmctrl");
        whatsNewView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        aboutView.getSettings().setAllowFileAccess(true);
        aboutView.getSettings().setJavaScriptEnabled(true);
        aboutView.addJavascriptInterface(new JsBridge(), "dmctrl");
        aboutView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        privacyView.getSettings().setAllowFileAccess(true);
        privacyView.getSettings().setJavaScriptEnabled(true);
        privacyView.addJavascriptInterface(new JsBridge(), "dmctrl");
        privacyView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        whatsNewView.loadUrl("file:///android_asset/" + stringResolver.getString(R.string.path_what_is_new));
        aboutView.loadUrl("file:///android_asset/" + stringResolver.getString(R.string.path_about_app));
        privacyView.loadUrl("file:///android_asset/Privacy.html");

        // Text reads version_name = name - version_code = code, using the localized labels.
        versionView.setText(getString(R.string.version_name) + " = " + version + " - " + getString(R.string.version_code) + " = " + versionNumber);




    }
}
