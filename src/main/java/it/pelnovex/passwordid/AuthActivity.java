/*
 * Base activity that ties each screen to the process-wide FingerprintSessionManager singleton. On
 * create it restores a saved password and state, registers itself with the manager, and starts
 * authentication whenever connectionState is not 0. The first instance created is kept in a static
 * field: it initialises the application, and only it destroys the application later. onStart,
 * onCreate, user interaction and fingerprint results reset the disconnect timer. onResume and
 * onRestart request authentication again for state 1999, and onResume also does so for state 2000
 * when no fragment tagged "myFragment" exists. onSaveInstanceState writes the "password" and
 * "STATO" keys that onCreate reads back.
 */
package it.pelnovex.passwordid;

import android.Manifest;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import it.pelnovex.passwords.R;

import it.pelnovex.common.resources.StringResolver;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.util.PermissionUtils;

public class AuthActivity extends AppCompatActivity {
    /**
     * La prima activity creata.
     */
    private static Activity current;
    /**
     * Holds the manager's preferenceStore. bindSession refreshes it in onCreate, onRestart and
     * onResume.
     */
    protected StringResolver session;
    /**
     * True from onCreate until onDestroy. It is volatile so that reads from other threads see the
     * latest write.
     */
    volatile boolean alive;
    /**
     * An empty Bundle created lazily and reused when the intent carries no extras.
     */
    private Bundle fallbackExtras;
    /**
     * Se abbiamo ricevuto un evento di lifecycle che indica che il salvataggio
     * dello stato e' stato completato
     */
    boolean stateSaved = false;
    /**
     * The read and write external storage permissions that onCreate checks and requests on API 23
     * and later.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Copies the manager's preferenceStore into session, so session follows whatever store the
     * manager holds at each bind.
     */
    private void bindSession(final FingerprintSessionManager sessionManager) {
        this.session = sessionManager.preferenceStore;
    }

    /**
     * Never returns null. Without intent extras the same fallback bundle is returned on every
     * call, so values put into it last for this activity instance.
     */
    protected final Bundle getExtrasOrDefault() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getExtras();
        }
        if (fallbackExtras == null) {
            fallbackExtras = new Bundle();
        }
        return fallbackExtras;
    }

    /**
     * Set toolbar with given title and subtitle.
     */
    protected final void setToolbar(final String title, final String subtitle) {
        // If the current layout has no view with id toolbar, nothing is set.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigation icon acts exactly like the system back button.
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Chiamato al termine dell'autenticazione con impronta: azzera lo stato,
     * resetta il timer di disconnessione e chiude il dialog se presente.
     */
    public void onFingerprintResult(boolean success, String message, FingerprintManager.CryptoObject crypto, boolean lastTry) {
        // connectionState goes to 0 whatever the result. Because of that, onResume's checks for
        // 1999 and 2000 no longer request authentication.
        FingerprintSessionManager.getSessionManager().connectionState = 0;
        FingerprintSessionManager.resetDisconnectTimer(this);
        // The dialog is dismissed only while it is resumed, but the reference is cleared in every
        // case.
        if (FingerprintSessionManager.getSessionManager().fingerprintDialog != null && FingerprintSessionManager.getSessionManager().fingerprintDialog.isResumed()) {
            FingerprintSessionManager.getSessionManager().fingerprintDialog.dismiss();
        }
        FingerprintSessionManager.getSessionManager().fingerprintDialog = null;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        this.alive = true;

        // Only a recreated activity has saved state. The saved password is used only when the
        // manager holds none, either null or empty.
        if (savedInstanceState != null) {
            if (sessionManager.password == null || "".equals(sessionManager.password)) {
                FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");
            }
        }
        // Only the first activity created gets here, until onDestroy of that same activity resets
        // current to null.
        if (AuthActivity.current == null) {

            // This will be the first activity to be created
            AuthActivity.current = this;

            // The same first activity is passed as both arguments.
            sessionManager.initApplication(current, current);
        }
        sessionManager.initActivity(this);
        this.bindSession(sessionManager);

        sessionManager.resetDisconnectTimer(this);
        // State 0 means no authentication is needed, so the whole block is skipped.
        if (sessionManager.connectionState != 0) {
            // chiedere la password...
            if (savedInstanceState == null) {
                // Runtime permissions exist from API 23. If storage access is missing, the request
                // is asynchronous and showFingerprintDialog runs without waiting. If access is
                // already granted, requestAuthentication is used. Older versions always use
                // showFingerprintDialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean permissions_granted = true;
                    if (!PermissionUtils.hasPermissions(this, storagePermissions)) {
                        LogFacade.info("SDCARD permissions has NOT been granted. Requesting permission.");
                        permissions_granted = false;
                        // Request code 2. The answer arrives later in a callback, so the next
                        // lines do not wait for it.
                        requestPermissions(storagePermissions, 2);
                    }
                    if (!permissions_granted) {
                        sessionManager.showFingerprintDialog("richiestainiziale");
                    } else {
                        sessionManager.requestAuthentication("richiestainiziale");
                    }
                } else {
                    sessionManager.showFingerprintDialog("richiestainiziale");
                }
            } else {
                // The saved state 2000 (login) is restored as is and not
                // re-requested. Any other saved value asks for authentication again.
                if (savedInstanceState.getInt("STATO") != 2000) {
                    sessionManager.requestAuthentication("richiestadatimeout");
                } else {
                    // This always assigns 2000, the only value that reaches this branch.
                    sessionManager.connectionState = savedInstanceState.getInt("STATO");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.alive = false;
        // Only the first activity tears down the application, and clears current so the next
        // activity created sets it up again.
        if (this.equals(current)) {
            final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
            sessionManager.destroyApplication(current);
            current = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        // The manager's activity is cleared only if it still points here, so an activity that
        // registered later through initActivity is kept.
        if (sessionManager.activity == this) {
            sessionManager.activity = null;
        }

    }

    @Override
    public void onRestart() {
        this.stateSaved = false;

        // State 1999 asks for authentication again when the activity comes back from being
        // stopped.
        if (FingerprintSessionManager.getSessionManager().connectionState == 1999) {
            FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadatimeout");
        }

        final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        bindSession(sessionManager);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (FingerprintSessionManager.getSessionManager().connectionState == 1999) {
            FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadatimeout");
        }
        else if (FingerprintSessionManager.getSessionManager().connectionState == 2000) {
            // In state 2000, authentication is requested only when no fragment tagged "myFragment"
            // is attached.
            if (this.getFragmentManager().findFragmentByTag("myFragment")==null) {
                FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadatimeout");
            }
        }
        super.onResume();
        final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        // Registers again as the manager's activity, which onPause may have cleared.
        sessionManager.initActivity(this);
        this.bindSession(sessionManager);

    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        this.stateSaved = true;
        // Stores the password and state under the keys that onCreate reads on recreation.
        savedInstanceState.putString("password", FingerprintSessionManager.getSessionManager().password);
        savedInstanceState.putInt("STATO", FingerprintSessionManager.getSessionManager().connectionState);

    }

    @Override
    protected void onStart() {
        // The timer is reset before super.onStart runs.
        FingerprintSessionManager.resetDisconnectTimer(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Metodo che viene chiamato quando l'utente
     * interagisce con l'activity. Resetta il timer di disconnessione.
     */
    @Override
    public void onUserInteraction() {
        FingerprintSessionManager.resetDisconnectTimer(this);
    }
}
