package it.pelnovex.passwordid.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.pelnovex.common.resources.StringResolver;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwords.R;

/**
 * Fragment contenente i crediti
 *
 */
@SuppressLint({
        "JavascriptInterface"
})
public class AboutFragment extends BaseFragment {

    // ----------------------------------------------------------
    // campi
    // ----------------------------------------------------------
    private static AboutFragment instance = null;
    /**
     * WebView contenente informazioni su cosa c'è di nuovo
     */
    WebView whatsnew;
    /**
     * WebView contenente informazioni sull'applicazione
     */
    WebView aboutapp;
    /**
     * WebView per la privacy policy
     */
    WebView privacy;
    /**
     * TextView contenente la stringa relativa alla versione dell'applicazione
     */
    TextView versionapp;

    /**
     * Vista principale del fragment
     */
    private View rootView;

    // ----------------------------------------------------------
    // costruttori
    // ----------------------------------------------------------

    /**
     *  costruisce l'oggetto {@link it.pelnovex.passwordid.fragment.AboutFragment}
     */
    public AboutFragment() {
        // Every construction overwrites the shared reference, so getInstance returns the most
        // recently built fragment.
        instance = this;
    }

    // Returns null before any fragment is constructed and after onDetach clears it.
    public static AboutFragment getInstance() {
        return instance;
    }

    // -----------------------------------------------------------
    // metodi override della classe <code>Fragment</code>
    // -----------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved state is restored before inflation, so initialize runs with it already applied.
        onRestoreCreateView(savedInstanceState);
        // inflate/recupero della vista principale
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // Must follow inflation, because initialize looks up every view through rootView.
        initialize();
        return rootView;
    }

    @SuppressLint("JavascriptInterface")
    private void initialize() {
        String version = FingerprintSessionManager.getVersionName();
        // The integer code is turned into text by concatenation.
        String versioncode = FingerprintSessionManager.getVersionCode() + "";
        StringResolver rs = FingerprintSessionManager.getSessionManager().preferenceStore;
        versionapp = (TextView) rootView.findViewById(R.id.version_app);

        whatsnew = (WebView) rootView.findViewById(R.id.about_whatsnew);
        aboutapp = (WebView) rootView.findViewById(R.id.about_app);
        privacy = (WebView) rootView.findViewById(R.id.privacy);

        // Js
        whatsnew.getSettings().setAllowFileAccess(true);
        // JavaScript and the "dmctrl" bridge are set before the loadUrl calls below, so pages see
        // them on their first load.
        whatsnew.getSettings().setJavaScriptEnabled(true);
        whatsnew.addJavascriptInterface(new JsBridge(), "dmctrl");
        whatsnew.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        aboutapp.getSettings().setAllowFileAccess(true);
        aboutapp.getSettings().setJavaScriptEnabled(true);
        aboutapp.addJavascriptInterface(new JsBridge(), "dmctrl");
        aboutapp.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        privacy.getSettings().setAllowFileAccess(true);
        privacy.getSettings().setJavaScriptEnabled(true);
        privacy.addJavascriptInterface(new JsBridge(), "dmctrl");
        privacy.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        //Richiedo le informazioni su html
        whatsnew.loadUrl("file:///android_asset/" + rs.getString(R.string.path_what_is_new));
        aboutapp.loadUrl("file:///android_asset/" + rs.getString(R.string.path_about_app));
        privacy.loadUrl("file:///android_asset/Privacy.html");
        // For example, version "1.2" with code 5 gives "<version_name> = 1.2 - <version_code> =
        // 5".
        versionapp.setText(getString(R.string.version_name) + " = " + version + " - "
                + getString(R.string.version_code) + " = " + versioncode);
    }


    /**
     * Crea una nuova istanza di <code>AboutFragment</code>
     *
     * @return l'oggetto <code>AboutFragment</code> appena creato
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    /**
     * callback method contenente l'evento utente click sui link riportati nella web view html.
     *
     * @param link link relativo all'evento
     */
    private void onLinkClicked(String link) {
        // The link is a path relative to the assets folder. It opens in aboutapp, while the
        // what's-new view is hidden.
        whatsnew.setVisibility(View.GONE);
        aboutapp.loadUrl("file:///android_asset/" + link);
    }

    /**
     * Equivale ad un listener per le azioni, permette di comunicare tra interfaccia html e interfaccia java
     *
     */
    final class JsBridge {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, getInstance returns null, even if a newer instance had replaced the
        // reference.
        instance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
