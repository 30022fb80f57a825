/*
 * Hosts the app's main screen once the user has authenticated, and routes fingerprint results,
 * drawer navigation, sync-service results and purchase updates through one activity.
 * onFingerprintResult decides whether to prompt again or to build the UI: showHomeFragment calls
 * initViews (views, database check, billing setup) and then puts HomeFragment in the container.
 * Drawer selections go through switchFragment, which keeps one fragment per title tag and hides or
 * removes the previous one. The static currentFragment and lastMenuItem, together with the saved
 * instance state, let onCreate rebuild the same screen after recreation. startServer launches
 * IntentSyncroService with a SyncroResultReceiver whose callbacks arrive in onResult, and onUpdate
 * rebuilds the buy menu and toolbar subtitle from the session's purchase flags. The fab field and
 * its baseline margins are set first in onCreate, and initViews must run before any code that
 * touches toolbar, tabLayout or bottomNavigation.
 */
package it.pelnovex.passwordid.activity;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import it.pelnovex.common.encoding.StringDecoder;
import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AnalyticsTrackers;
import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.fragment.AboutFragment;
import it.pelnovex.passwordid.fragment.AdvancedSettingsFragment;
import it.pelnovex.passwordid.fragment.CategoryListFragment;
import it.pelnovex.passwordid.fragment.ExportCsvFragment;
import it.pelnovex.passwordid.fragment.FingerprintAuthenticationDialogFragment;
import it.pelnovex.passwordid.fragment.HomeFragment;
import it.pelnovex.passwordid.fragment.ImportCsvFragment;
import it.pelnovex.passwordid.fragment.ReadLogFragment;
import it.pelnovex.passwordid.fragment.RecordListFragment;
import it.pelnovex.passwordid.fragment.SyncSetupFragment;
import it.pelnovex.passwordid.fragment.SyncroFragment;
import it.pelnovex.passwordid.fragment.TypeListFragment;
import it.pelnovex.passwordid.service.IntentSyncroService;
import it.pelnovex.passwordid.service.RegistrationIntentService;
import it.pelnovex.passwordid.service.SyncroResultReceiver;
import it.pelnovex.passwordid.util.BillingHelper;
import it.pelnovex.passwordid.util.InventoryOnSetupListener;
import it.pelnovex.passwordid.util.PermissionUtils;
import it.pelnovex.passwordid.util.PurchaseManager;
import it.pelnovex.passwordid.util.Purchase;
import it.pelnovex.passwords.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Acts as its own drawer item listener, as the sync result listener set on each
 * SyncroResultReceiver in startServer, and as the purchase update listener handed to
 * PurchaseManager in initViews.
 */
public class MainActivity extends AuthActivity implements NavigationView.OnNavigationItemSelectedListener, SyncroResultReceiver.ResultListener, PurchaseManager.UpdateListener {

    /**
     * Static, so it outlives a single activity instance and keeps pointing at the visible fragment
     * across recreation. switchFragment takes a parameter of the same name, and its callers write
     * the result back here.
     */
    private static Fragment currentFragment = null;
    /**
     * Static drawer item to re-check after timeouts, after recreation and when the settings item
     * is chosen. The settings branch dereferences it, so a section or the home screen must have
     * been chosen before that item is used.
     */
    private static MenuItem lastMenuItem = null;
    /**
     * The pair checkStoragePermission tests with PermissionUtils and, when either is missing,
     * requests with request code 2.
     */
    private static String[] storagePermissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * Singleton session fetched in onCreate. initViews, startServer, onUpdate and onDestroy all
     * read it, so none of them may run before onCreate has assigned it.
     */
    private FingerprintSessionManager appSession = null;

    private Activity activity;
    private TabLayout tabLayout;
    /**
     * True only when initViews found the database non-null and open. onDestroy closes the database
     * only when this is set.
     */
    private boolean initialized = false;
    private ProgressDialog progressDialog;

    /**
     * Progress text built up across sync result codes: code 4 replaces it, and codes 5, 6 and 7
     * each append a new line.
     */
    private String syncMessage = "";
    /**
     * Kept so stopServer can stop the same service component that startServer started. It stays
     * null until startServer passes its purchase check.
     */
    private Intent syncIntent;

    /**
     * Set in onCreateOptionsMenu. Until then onUpdate skips every menu item and sets only the
     * subtitle.
     */
    private Menu optionsMenu;

    private Tracker analyticsTracker;
    private Tracker screenTracker;

    /**
     * Created anew each time initViews runs, and disposed and nulled in onDestroy.
     * onOptionsItemSelected and onActivityResult call its buy methods directly.
     */
    public PurchaseManager purchaseManager = null;

    private Purchase backupPurchase = null;
    private Purchase syncPurchase = null;
    private Purchase premiumPurchase = null;
    private Purchase subscriptionPurchase = null;

    private FloatingActionButton fab;
    private CoordinatorLayout.LayoutParams fabLayoutParams;
    /**
     * Baseline FAB margins captured from the layout in onCreate before anything changes them.
     * Screens other than home reset to these values, and home adds bottomNavHeight to both: with a
     * top and bottom margin of 16 px and a bar height of 56 px, home uses 72 px.
     */
    private int fabTopMargin;
    private int fabBottomMargin;
    /**
     * Read from the bottom navigation's layout params in initViews. It is a usable pixel value
     * only when the layout gives the bar a fixed height, because match_parent and wrap_content are
     * stored as negative constants.
     */
    private int bottomNavHeight;
    private BottomNavigationView bottomNavigation;

    /**
     * Shows the fragment registered under tag, building it if the fragment manager has none. The
     * caller's current fragment is hidden, or removed for the import, sync setup and advanced
     * settings screens so those start fresh next time. It returns the fragment now shown, the
     * passed fragment unchanged if it already carries this tag, or null when reflective creation
     * fails.
     */
    private Fragment switchFragment(Class<?> fragClass,
                             String tag, Fragment currentFragment) {

        // Defaults to the current fragment, so choosing the section already on screen commits no
        // transaction and returns it as is.
        Fragment retvalue = currentFragment;
        Fragment backFrag = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Proceeds when no fragment has this tag yet or a different fragment is on screen. The
        // inner test keeps the current fragment from being hidden when it is itself the target.
        if (currentFragment != backFrag || backFrag == null) {
            if (currentFragment != null && currentFragment != backFrag) {
                // Removing discards these fragments and their state, while the other sections are
                // only hidden and keep their state for the next visit.
                if (currentFragment instanceof ImportCsvFragment || currentFragment instanceof SyncSetupFragment || currentFragment instanceof AdvancedSettingsFragment) {
                    fragmentTransaction.remove(currentFragment);
                } else {
                    fragmentTransaction.hide(currentFragment);
                }
            }
            if (backFrag == null) {
                try {
                    // Needs a public static no-argument newInstance declared on fragClass itself,
                    // because getDeclaredMethod does not search superclasses. The null receiver
                    // works only for a static method, and the cast requires the result to extend
                    // BaseFragment.
                    Method methodNameBack = fragClass.getDeclaredMethod("newInstance");
                    backFrag = (BaseFragment) methodNameBack.invoke(null);
                    backFrag.setHasOptionsMenu(true);
                    fragmentTransaction.add(R.id.container, backFrag, tag);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            } else {
                fragmentTransaction.show(backFrag);
            }
            // commit only schedules the transaction, so the change takes effect on a later
            // main-thread pass and not before this method returns.
            fragmentTransaction.commit();
            retvalue = backFrag;
        }
        return retvalue;
    }

    /**
     * Rebuilds the screen after recreation from the saved tag. It shows the fragment whose tag
     * matches, hides every other fragment the manager holds, and reapplies that screen's title,
     * tab bar and FAB. A null tag does nothing, and a tag that matches nothing hides every
     * fragment.
     */
    private void restoreFragment(String fragmentTag) {
        if (fragmentTag != null) {
            // lp is the FAB's own layout params object, so setMargins changes it in place. The
            // baseline is applied first, and only the home branch raises the FAB and calls
            // setLayoutParams to request a new layout.
            CoordinatorLayout.LayoutParams lp  = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin, fabLayoutParams.rightMargin, fabBottomMargin);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fragmentList.size(); i++) {
                // The tag is compared with compareTo equal to 0, so only an exact match selects
                // the fragment. Null entries and untagged fragments are skipped in this test.
                if ((fragmentList.get(i) != null) &&
                        (fragmentList.get(i).getTag() != null) &&
                        (fragmentList.get(i).getTag().compareTo(fragmentTag) == 0)) {

                    currentFragment = fragmentList.get(i);
                    if(currentFragment instanceof HomeFragment) {
                        // The tag doubles as the title because switchFragment and showHomeFragment
                        // register each fragment under its localized section title.
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.VISIBLE);
                        fab.setImageResource(R.drawable.ic_action_new_account);
                        // Home delegates FAB clicks to the RecordListFragment instance, while the
                        // type and category screens delegate to their own instances.
                        fab.setOnClickListener(RecordListFragment.getInstance());
                        lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin + bottomNavHeight, fabLayoutParams.rightMargin, fabBottomMargin +  bottomNavHeight);
                        fab.setLayoutParams(lp);
                    } else
                    if(currentFragment instanceof TypeListFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.VISIBLE);
                        fab.setImageResource(R.drawable.ic_action_new);
                        fab.setOnClickListener(TypeListFragment.getInstance());
                    } else
                    if(currentFragment instanceof CategoryListFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.VISIBLE);
                        fab.setImageResource(R.drawable.ic_action_new);
                        LogFacade.errorDefault("MainActivity::onCreate istanza categorie = " + CategoryListFragment.getInstance());
                        fab.setOnClickListener(CategoryListFragment.getInstance());
                    } else
                    if(currentFragment instanceof ImportCsvFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    } else
                    if(currentFragment instanceof ExportCsvFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    } else
                    if(currentFragment instanceof SyncroFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    } else
                    if(currentFragment instanceof SyncSetupFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    } else
                    if(currentFragment instanceof ReadLogFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    } else
                    if(currentFragment instanceof AboutFragment) {
                        toolbar.setTitle(fragmentList.get(i).getTag());
                        tabLayout.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    }
                    // Only the matching fragment is shown. The else branch hides all the others
                    // inside the same transaction, which is committed once after the loop.
                    fragmentTransaction.show(currentFragment);
                } else {
                    fragmentTransaction.hide(fragmentList.get(i));
                }
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Reads the FAB baseline, publishes dynamic shortcuts on API 25 and up, fetches the session,
     * logs the messaging token, prepares the registration receiver, checks Play Services and
     * starts analytics. Views are built here only when recreating from saved state. A fresh start
     * leaves the UI to onFingerprintResult, which builds it through showHomeFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

            // Read first because restoreFragment, showHomeFragment and onNavigationItemSelected
            // all compute FAB margins from these baseline values.
            fab = this.findViewById(R.id.fabButton);
            fabLayoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            fabTopMargin = fabLayoutParams.topMargin;
            fabBottomMargin = fabLayoutParams.bottomMargin;

            // ShortcutManager exists from API 25 (N_MR1), so older devices skip shortcut setup
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                final int rank = 0;
                final int rank2 = 1;
                // Rank 0 puts this ACTION_VIEW shortcut, which opens a web page in the browser,
                // ahead of the rank 1 shortcut.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "shortcut_web")
                        .setShortLabel("acmesoft")
                        .setLongLabel("Open acmesoft web site")
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_action_about))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.acmesoft.example/")))
                        .setRank(rank)
                        .build();

                // With setIntents, the last intent is what the user lands on and the earlier ones
                // form the back stack. The first intent relaunches MainActivity with
                // FLAG_ACTIVITY_CLEAR_TASK, and the custom action follows it.
                ShortcutInfo shortcut2 = new ShortcutInfo.Builder(this, "shortcut_dynamic")
                        .setShortLabel("Info")
                        .setLongLabel("Open info")
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_action_about))
                        .setIntents(
                                new Intent[]{
                                        new Intent(Intent.ACTION_MAIN, Uri.EMPTY, this, MainActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                        new Intent("it.pelnovex.passwords.OPEN_DYNAMIC_SHORTCUT")
                                })
                        .setRank(rank2)
                        .build();

                // setDynamicShortcuts replaces the app's whole dynamic shortcut set, so the same
                // two entries exist after every launch.
                shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut, shortcut2));
            }
            appSession = FingerprintSessionManager.getSessionManager();

            // Token retrieval is guarded so that a failure is only logged and reported, and
            // startup continues.
            try {
                LogFacade.info("token = " + FirebaseInstanceId.getInstance().getToken());
            } catch (Exception e) {
                LogFacade.errorDefault("MainActivity::onCreate error during retreaving token (" + e.getMessage() + ")");
                FirebaseCrash.report(e);
            }

            // Built once per activity instance. onResume registers it for the
            // "registrationComplete" action and onPause unregisters it.
            if(registrationReceiver == null) {
                registrationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        LogFacade.info("Ricevuto FCM");
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Defaults to false when the flag was never stored. Both branches log the
                        // same string, at info when the token was sent and at warn otherwise.
                        boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                        if (sentToken) {
                            LogFacade.info(getString(R.string.gcm_send_message));
                        } else {
                            LogFacade.warn(getString(R.string.gcm_send_message));
                        }
                    }
                };
            }
            // Check device for Play Services APK.

            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Anything but SUCCESS either shows the resolution dialog with request code 9000, when
            // the user can fix it, or logs and finishes. The registration service is started only
            // on SUCCESS.
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            boolean checkPlayServices = false;
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(this, result, 9000).show();
                } else {
                    LogFacade.infoTagged("MainActivity", "This device is not supported.");
                    finish();
                }
            } else {
                checkPlayServices = true;
            }
            if (checkPlayServices) {
                // Start the registration service.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            // initialize must come before getInstance, because the tracker is taken from the
            // instance it sets up.
            AnalyticsTrackers.initialize(this);
            analyticsTracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
            analyticsTracker.enableExceptionReporting(true);
            analyticsTracker.enableAdvertisingIdCollection(true);

        int orientation = getResources().getConfiguration().orientation;
        // Recreation path: the views are rebuilt and the screen receiver is registered before the
        // saved fragment and drawer item are restored, because both restore steps use toolbar,
        // tabLayout and navigationView.
        if (savedInstanceState != null) {
            LogFacade.info("INIT Main saved");
            initViews();
            appSession.registerScreenReceiver();
            if (appSession.automaticStartupServer) {
                startServer();
            }
            // Reads the key written by onSaveInstanceState. If nothing was saved, getString
            // returns null and restoreFragment does nothing.
            restoreFragment(savedInstanceState.getString("currentfragment"));
            // getInt returns 0 when the key is missing. findItem then finds no item with that id
            // and returns null, and the else branch logs the error.
            int lastItemSelected = savedInstanceState.getInt("lastMenuitemSelected");
            MenuItem item = navigationView.getMenu().findItem(lastItemSelected);
            if (item != null) {
                lastMenuItem = item;
                lastMenuItem.setChecked(true);
                // Item 0 is the home entry, the only screen whose FAB is raised above the bottom
                // navigation bar.
                if(lastMenuItem == navigationView.getMenu().getItem(0)) {
                    CoordinatorLayout.LayoutParams lp  = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                    lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin + bottomNavHeight, fabLayoutParams.rightMargin, fabBottomMargin + bottomNavHeight);
                } else {
                    CoordinatorLayout.LayoutParams lp  = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                    lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin, fabLayoutParams.rightMargin, fabBottomMargin);
                }
            } else {
                LogFacade.errorDefault("MainActivity::onCreate non riesco a ripristinare lastMenuitemSelected");
            }
        } else {
            LogFacade.info("INIT Main");
       }
        if (screenTracker != null) {
            LogFacade.info("Setting screen name: " + "Home");
            screenTracker.setScreenName("Image~" + "Home");
            screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        if (analyticsTracker != null) {
            LogFacade.info("Setting mTrackerApp: " );
            // Sends one event with fixed category, action and label strings, followed by a screen
            // view hit, on every onCreate.
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("acmesoft_categoryid").setAction("actionId").setLabel("labelId").build());
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    private BroadcastReceiver registrationReceiver;

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the receiver only listens while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs onUpdate before any options menu exists, so the subtitle is set early. onUpdate
        // looks up the toolbar itself because initViews may not have run yet.
        onUpdate();
    }

    /**
     * Decrypts the stored password with the fingerprint-unlocked cipher, stores the plaintext in
     * the session, and returns true only when it equals the password in the database's syncro
     * record. A missing stored value, a cipher failure or a database error all give false. Cipher
     * failures also show a toast asking the user to retry with the password.
     */
    private boolean verifyCipherPassword(Cipher c) {
        boolean retvalue = false;
        try {
            byte[] encryptedKey = FingerprintSessionManager.getSessionManager().readPassword();
            if(encryptedKey != null) {
                // new String(byte[]) decodes with the platform default charset, so it matches the
                // getBytes call used when the password was encrypted in onFingerprintResult.
                byte[] decryptedKey = c.doFinal(encryptedKey);
                FingerprintSessionManager.getSessionManager().password = new String(decryptedKey);
                try {
                    // The session password has already been set before this comparison, whether or
                    // not it matches. Errors while opening the database are caught here and leave
                    // the result false.
                    retvalue = FingerprintSessionManager.getSessionManager().password.equals(FingerprintSessionManager.getSessionManager().openDatabase().getSyncro().password.value);
                } catch (Exception e) {
                    LogFacade.errorDefault("Error decrypting password");
                    FirebaseCrash.report(e);
                }
            }
        } catch (BadPaddingException e) {
            Toast.makeText(MainActivity.this,
                    "1 Failed to encrypt the data with the generated key. " +
                            "Retry with the password", Toast.LENGTH_LONG).show();
            LogFacade.errorTagged("MainActivity", "1 Failed to decrypt the data with the generated key." + e.getMessage());

        } catch (IllegalBlockSizeException e) {
            Toast.makeText(MainActivity.this,
                    "1 Failed to decrypt the data with the generated key. " +
                            "Retry with the password", Toast.LENGTH_LONG).show();
            LogFacade.errorTagged("MainActivity", "1 Failed to decrypt the data with the generated key." + e.getMessage());
        } catch (IllegalStateException e) {
            Toast.makeText(MainActivity.this,
                    "2 Failed to decrypt the data with the generated key. " +
                            "Retry with the password", Toast.LENGTH_LONG).show();
            LogFacade.errorTagged("MainActivity", "2 Failed to decrypt the data with the generated key." + e.getMessage());
        }

        return retvalue;
    }

    /**
     * Returns true only when both storage permissions are already held. Otherwise it requests them
     * with code 2 and returns false at once, without waiting for the user's answer.
     */
    @TargetApi(23)
    private boolean checkStoragePermission() {
        // Verify that the storage permissions have been granted, otherwise request them.
        boolean retvalue = false;
        if (!PermissionUtils.hasPermissions(this, storagePermissions)) {
            LogFacade.info("SDCARD permissions has NOT been granted. Requesting permission.");
            requestPermissions(storagePermissions, 2);
        } else {
            retvalue = true;
        }
        return retvalue;
    }

    /**
     * Runs in two phases keyed on the tipoRichiesta string. The first phase handles success or
     * failure: it decrypts and verifies on "richiestainizialeconfinger", encrypts and saves the
     * password for the other types, or re-shows enrollment and returns early. The second phase
     * picks the screen to show. For example, a successful "richiestainizialeconfinger" whose
     * verification returns true leads to showHomeFragment, while a false result opens the
     * enrollment dialog instead.
     */
    @Override
    public void onFingerprintResult(boolean success, String tipoRichiesta, FingerprintManager.CryptoObject cryptoObject, boolean deleteFingerprint) {
        super.onFingerprintResult(success, tipoRichiesta, cryptoObject, deleteFingerprint);
        boolean goOnInitialize = true;
        // Any success clears goOnInitialize, so only a verified decrypt sets it back to true. A
        // failure leaves it true, so a failed "richiestainizialeconfinger" continues to the home
        // screen through the password route.
        if (success) {
            goOnInitialize = false;
            if (cryptoObject != null) {
                if ("richiestainizialeconfinger".compareTo(tipoRichiesta) == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        goOnInitialize = verifyCipherPassword(cryptoObject.getCipher());
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        Cipher encryptCipher = cryptoObject.getCipher();
                        try {
                            // Encrypts the session password with the cipher the fingerprint
                            // unlocked, stores the ciphertext, and saves the IV. The IV is needed
                            // to set up the decrypting cipher on a later login.
                            byte[] enrc = encryptCipher.doFinal(FingerprintSessionManager.getSessionManager().password.getBytes());
                            FingerprintSessionManager.getSessionManager().writePassword(enrc);
                            FingerprintSessionManager.saveIv(FingerprintSessionManager.getSessionManager().iv);
                        } catch (BadPaddingException | IllegalBlockSizeException e) {
                            Toast.makeText(MainActivity.this,
                                    "Failed to encrypt the data with the generated key. " +
                                            "No FingerPrint next login", Toast.LENGTH_LONG).show();
                            LogFacade.errorTagged("MainActivity", "Failed to encrypt the data with the generated key." + e.getMessage());
                            FirebaseCrash.report(e);
                        }
                    }
                }
            }
        } else {
            // Failure on "richiestainizialeedopomemorizza" with fingerprint enabled shows
            // enrollment again and returns before the second phase, so no screen is built.
            if ("richiestainizialeedopomemorizza".compareTo(tipoRichiesta) == 0) {
                if (FingerprintSessionManager.getSessionManager().fingerprintEnabled) {
                    FingerprintSessionManager.getSessionManager().showFingerprintEnrollment();
                    return;
                }
            } else if ("richiestainizialeconfinger".compareTo(tipoRichiesta) == 0) {
                // a failed fingerprint login goes on with the password
            } else if ("richiestainiziale".compareTo(tipoRichiesta) == 0) {
                // Enrollment is shown again only when fingerprint is enabled, both storage
                // permissions are held and a fingerprint is available. If any check fails, the
                // type reaches the final else below and opens the home screen.
                if (FingerprintSessionManager.getSessionManager().fingerprintEnabled) {
                    if (checkStoragePermission()) {
                        if (FingerprintSessionManager.getSessionManager().isFingerprintAvailable()) {
                            FingerprintSessionManager.getSessionManager().showFingerprintEnrollment();
                            return;
                        }
                    }
                }
            }

        }

        // After a timeout or a screen wake-up, the views are rebuilt and the drawer highlight
        // restored without replacing the fragment, so the user returns to the screen they left.
        if ("richiestadatimeout".compareTo(tipoRichiesta) == 0) {
            initViews();
            checkLastMenuItem();
        } else if ("richiestadoporiaccenzioneschermo".compareTo(tipoRichiesta) == 0) {
            initViews();
            checkLastMenuItem();
        } else if ("richiestainizialeconfinger".compareTo(tipoRichiesta) == 0) {
            if (goOnInitialize) {
                try {
                    showHomeFragment();
                } catch (Exception e) {
                    LogFacade.warn("MainActivity::onAuthenticated  error = " + e.getMessage());
                    FingerprintSessionManager.getSessionManager().requestInitialAuthentication();
                }
            } else {
                // Verification failed, so a dialog is prepared to store the password again. The
                // dialog is created if missing, the cipher is set up from the stored key (with a
                // crypto object attached on API 23 and up), and it is tagged
                // "richiestainizialeedopomemorizza", the type the early-return failure branch
                // above handles. It is shown through the current activity's framework fragment
                // manager.
                FingerprintSessionManager.getSessionManager().connectionState = 2000;
                if (FingerprintSessionManager.getSessionManager().fingerprintDialog == null) {
                    FingerprintSessionManager.getSessionManager().fingerprintDialog = new FingerprintAuthenticationDialogFragment();
                }
                FingerprintSessionManager.getSessionManager().initCipherWithStoredKey();
                if (Build.VERSION.SDK_INT >= 23) {
                    FingerprintSessionManager.getSessionManager().fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(FingerprintSessionManager.getEncryptCipher()));
                }
                FingerprintSessionManager.getSessionManager().fingerprintDialog.setTipoRichiesta("richiestainizialeedopomemorizza");
                FingerprintSessionManager.getSessionManager().fingerprintDialog.setStage(FingerprintAuthenticationDialogFragment.FingerprintStage.NEW_FINGERPRINT_ENROLLED_2);
                FingerprintSessionManager.getSessionManager().fingerprintDialog.show(FingerprintSessionManager.currentActivity.getFragmentManager(), "myFragment");
            }
        } else if ("richiestaimprontaxmemorizzarepassword".compareTo(tipoRichiesta) == 0) {
            try {
                showHomeFragment();
            } catch (Exception e) {
                LogFacade.warn("MainActivity::onAuthenticated  error = " + e.getMessage());
                FingerprintSessionManager.getSessionManager().requestInitialAuthentication();
            }
        } else {
            // Every other type opens the home screen directly, including a successful
            // "richiestainiziale" or "richiestainizialeedopomemorizza" and a failed
            // "richiestainiziale" that did not meet the enrollment checks.
            showHomeFragment();
        }

    }

    /**
     * Maps sync service result codes to UI: 0 shows the started toast, 2 and 3 show the message as
     * a long and a short toast, 4 opens the progress dialog, 6 and 7 append lines, and 5 appends
     * the last line and then closes the dialog and reloads. Codes 5 to 7 use progressDialog, so
     * they rely on code 4 having created it. Any other code is only logged.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        LogFacade.info("MainActivity::onReceiveResult resultCode=" + resultCode);
        switch (resultCode) {
            case 0:
                Toast.makeText(this, getString(R.string.msg_server_started), Toast.LENGTH_LONG).show();
                break;
            case 2:
                String message = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            case 3:
                message = resultData.getString(Intent.EXTRA_TEXT);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                syncMessage = resultData.getString(Intent.EXTRA_TEXT);
                // Opens an indeterminate dialog that the user cannot cancel, so it stays up until
                // code 5 hides it.
                progressDialog = ProgressDialog.show(this, getString(R.string.msg_Synchronizing), syncMessage, true, false);
                break;
            case 5:
                syncMessage += "\n" + resultData.getString(Intent.EXTRA_TEXT);
                progressDialog.setMessage(syncMessage);
                // The hide and reloadEverything calls run later in the runnable. Any exception
                // there is printed and reported instead of reaching the caller.
                UiHelper.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.hide();
                            appSession.reloadEverything();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrash.report(e);
                        }
                    }
                });
                break;
            case 6:
                message = resultData.getString(Intent.EXTRA_TEXT);
                syncMessage += "\n" + message;
                progressDialog.setMessage(syncMessage);
                break;
            case 7:
                message = resultData.getString(Intent.EXTRA_TEXT);
                syncMessage += "\n" + message;
                progressDialog.setMessage(syncMessage);
                break;
        }
    }

    /**
     * Binds toolbar, tabs, bottom navigation and drawer, and fills the drawer header from the
     * database's syncro record. It stops the process if the database is not open, and otherwise
     * sets up billing. It runs from showHomeFragment, from the recreation path of onCreate and
     * after a timeout or wake-up, so each call builds a new drawer toggle and a new
     * PurchaseManager.
     */
    private void initViews() {
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
        bottomNavHeight = lp.height;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);

        TextView usernameemail = (TextView) header.findViewById(R.id.username);

        // The username and email lookups are guarded separately, so a failure in one is logged and
        // still lets the other be shown.
        try {
            usernameemail.setText(appSession.openDatabase().getSyncro().username);
        } catch (Exception e) {
            LogFacade.errorDefault("MainActivity::init  errore nel ricavo dell'usernameemail" + e.getMessage());
        }

        TextView email = (TextView) header.findViewById(R.id.email);

        try {
            email.setText(appSession.openDatabase().getSyncro().email.value);
        } catch (Exception e) {
            LogFacade.errorDefault("MainActivity::init errore nel ricavo dell'email " + e.getMessage());
        }

        // The first state list that matches wins. Unchecked drawer items are drawn black and the
        // checked one blue.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked} //checked
                },
                new int[]{
                        Color.BLACK, Color.BLUE
                }
        );

        navigationView.setItemTextColor(csl);
        // Placeholder text only: onUpdate replaces the subtitle with the free or purchased title
        // as soon as it runs.
        toolbar.setSubtitle("Free Version");

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // Hides the soft keyboard as soon as the drawer starts moving, but only when some view
            // has focus, since getCurrentFocus can be null.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(activity.getCurrentFocus() != null)  {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open.
        drawerToggle.syncState();

        DataStore db = appSession.openDatabase();
        initialized = db != null && db.isOpen();
        if(!initialized) {
            UiHelper.showMessage(this, "Errore connessione");
            FingerprintSessionManager.cancelDisconnectTimers();
            // Ends the process with status 1 right after the message, so the billing setup below
            // never runs with a closed database.
            System.exit(1);
        }
        purchaseManager = new PurchaseManager(this, this);

        // set up the in-app billing helper and notify the current purchase state
        purchaseManager.billingHelper = new BillingHelper(purchaseManager.activity,
                StringDecoder.decode("LicjIqNrshfUaeIoccTP/2ItWLk98FjcgMM8CW4VgFYdAhMDRDcv2IdHHULAjvtJpoZ+gL+k9rjYoHV53yGtT97rBNaRjoPHnH4uK4ysJXFOUW1CQidPHrPiefymzDOfC5SMKVbFG880fk55RJolqU296vnZZ6IA4YHekD2Xo6lClxKwZfzh0p30h4GSbeIZND3T71UwhLQxfzBgh7mxiprzyZT0TpekWwH38DFKRVZFU00ISIAljvUDyvQM870d6szgpc+hnL55gf6xKOqUthYoo62bZaroNy9HcDvOP+j/gq09AeufNFfE5+PdJSXLnWjT5NGtcfqw2vKXPCvJVeJcIQcMkyrnJSEpK+OrKiMfIyMtJi8nIPJXiWsBpzKHJREjA+Br"));
        purchaseManager.billingHelper.enableLogging();
        // Setup finishes asynchronously, and InventoryOnSetupListener receives the purchase
        // manager to report into.
        purchaseManager.billingHelper.startSetup(new InventoryOnSetupListener(purchaseManager));
        // Without premium, the flag is set to false again and the listener is notified, so the
        // menu and subtitle show the free state until the inventory answer arrives.
        if (!purchaseManager.sessionManager.hasPremium) {
            purchaseManager.sessionManager.hasPremium = false;
            if (purchaseManager.listener != null) {
                purchaseManager.listener.onUpdate();
            }
        }
        // The log entry is hidden from the drawer, although the settings branch still passes its
        // id to setCheckedItem.
        navigationView.getMenu().findItem(R.id.nav_Readlog).setVisible(false);
    }

    /**
     * Re-applies the check mark after the drawer was rebuilt. It does nothing when no item has
     * been chosen yet.
     */
    private void checkLastMenuItem() {
        if(lastMenuItem != null) {
            lastMenuItem.setChecked(true);
        }
    }
    /**
     * Builds the post-login UI. It runs initViews, then puts a fresh HomeFragment in the container
     * under the home title tag, which drops any fragments switchFragment had hidden there. It then
     * wires the FAB to RecordListFragment, registers the screen receiver, checks drawer item 0 and
     * raises the FAB. It starts the sync service when automatic startup is on.
     */
    private void showHomeFragment() {
        LogFacade.info("init_after_login_OK");

        initViews();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        currentFragment = HomeFragment.newInstance();
        currentFragment.setHasOptionsMenu(true);
        fragmentTransaction.replace(R.id.container, currentFragment, getString(R.string.title_sectionHome)).commit();
        setTitle(R.string.title_sectionHome);
        tabLayout.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        // Called for its effect before getInstance is used on the next lines. Its return value is
        // not kept.
        RecordListFragment.newInstance();
        RecordListFragment.getInstance().setHasOptionsMenu(true);
        fab.setOnClickListener(RecordListFragment.getInstance());

        appSession.registerScreenReceiver();
        lastMenuItem = navigationView.getMenu().getItem(0);
        lastMenuItem.setChecked(true);
        CoordinatorLayout.LayoutParams lp  = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin + bottomNavHeight, fabLayoutParams.rightMargin, fabBottomMargin + bottomNavHeight);
        if (appSession.automaticStartupServer) {
            startServer();
        }
    }

    /**
     * Scans the running services for one whose class name equals IntentSyncroService's, and stops
     * at the first match. Integer.MAX_VALUE only removes the limit on how many services are
     * listed.
     */
    public boolean isSyncServiceRunning() {
        boolean retvalue = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IntentSyncroService.class.getName().equals(service.service.getClassName())) {
                retvalue = true;
                break;
            }
        }
        return retvalue;
    }

    /**
     * Starts IntentSyncroService only when shouldWarnSyncCount allows it. The intent carries the
     * user id, password and port from the syncro record, a result receiver, a timeout converted
     * from seconds to milliseconds (30 becomes 30000) and request id 101. It returns true only
     * when startService returns a component name.
     */
    public boolean startServer() {

        LogFacade.info("MainActivity::startServer");
        boolean retvalue = false;
        if (appSession.shouldWarnSyncCount()) {

            // A Handler created here uses the calling thread's looper. Since this runs on the main
            // thread, onResult is delivered on the UI thread, where it can show toasts and
            // dialogs.
            final SyncroResultReceiver receiver = new SyncroResultReceiver(new Handler());
            receiver.listener = this;
            syncIntent = new Intent("android.intent.action.SYNC", null, this, IntentSyncroService.class);
            syncIntent.putExtra("user", appSession.openDatabase().getSyncro().userId);
            syncIntent.putExtra("password", appSession.openDatabase().getSyncro().password.value);
            syncIntent.putExtra("port", appSession.openDatabase().getSyncro().portServer);

            syncIntent.putExtra("receiver", receiver);
            syncIntent.putExtra("timeoutComunicazione", appSession.syncCommunicationTimeout * 1000);

            syncIntent.putExtra("requestId", 101);
            // startService returns null when no matching service is found, which leaves the result
            // false.
            ComponentName cn = startService(syncIntent);
            if (cn != null) {
                retvalue = true;
            }
        } else {
            LogFacade.warn("MainActivity::startServer cannot start server : buy option");
        }
        return retvalue;
    }


    /**
     * Stops the service named by the last intent built in startServer, and logs whether
     * stopService found it running. It does nothing if startServer never built an intent.
     */
    public void stopServer() {

        LogFacade.info("MainActivity::stopServer");
        if(syncIntent != null) {
            LogFacade.info("MainActivity::stopServer stopping");
            boolean result = stopService(syncIntent);
            LogFacade.info("MainActivity::stopServer result = " + result);
        }
    }

    /**
     * Builds the subtitle and the buy menu from the session flags. Premium hides every buy item
     * and shows only the premium title. Otherwise each owned option hides its buy item and adds
     * its title, joined by " - ". For example, backup plus sync gives "backup - sync" followed by
     * a space and the version word, and owning nothing gives the free title. Before the menu
     * exists, the title stays empty, so the free subtitle is shown until onCreateOptionsMenu calls
     * this again.
     */
    @Override
    public void onUpdate() {

        String freeTitle = getString(R.string.title_free_ver);
        String retvalue = "";
        if(optionsMenu != null) {

            MenuItem action_buybackup = optionsMenu.findItem(R.id.action_buybackup);
            MenuItem action_buysyncronize = optionsMenu.findItem(R.id.action_buysyncronize);
            MenuItem action_buypremium = optionsMenu.findItem(R.id.action_buypremium);
            MenuItem action_buyabbonamento = optionsMenu.findItem(R.id.action_buyabbonamento);
            if(!appSession.hasPremium) {
                action_buypremium.setVisible(true);
            } else {
                action_buypremium.setVisible(false);
                if(retvalue.length() > 0) {
                    retvalue += " - " + getString(R.string.title_premium_ver);
                } else {
                    retvalue = getString(R.string.title_premium_ver);
                }
            }

            if(appSession.hasPremium) {
                action_buybackup.setVisible(false);
                action_buysyncronize.setVisible(false);
                action_buyabbonamento.setVisible(false);
            } else {
                if(appSession.hasBackup) {
                    action_buybackup.setVisible(false);
                    if(retvalue.length() > 0) {
                        retvalue += " - " + getString(R.string.title_backup_ver);
                    } else {
                        retvalue = getString(R.string.title_backup_ver);
                    }
                } else {
                    action_buybackup.setVisible(true);
                }

                if(appSession.hasSync) {
                    action_buysyncronize.setVisible(false);
                    if(retvalue.length() > 0) {
                        retvalue += " - " + getString(R.string.title_syncro_ver);
                    } else {
                        retvalue = getString(R.string.title_syncro_ver);
                    }
                } else {
                    action_buysyncronize.setVisible(true);
                }
                if(appSession.hasYearSubscription) {
                    action_buyabbonamento.setVisible(false);
                    if(retvalue.length() > 0) {
                        retvalue += " - " + getString(R.string.title_abbonamento_ver);
                    } else {
                        retvalue = getString(R.string.title_abbonamento_ver);
                    }
                } else {
                    action_buyabbonamento.setVisible(true);
                }

            }
        }

        // Called from onPostCreate before initViews may have run, so the toolbar is looked up here
        // if the field is still null.
        if(toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if(retvalue.length() == 0) {
            toolbar.setSubtitle(freeTitle);
        } else {
            toolbar.setSubtitle(retvalue + " " + getString(R.string.title_ver));
        }
    }


    /**
     * Request codes 8 and 33 turn result codes 155 to 158 into premium, backup, sync and
     * subscription purchases, and never reach the fragment. Request 10001 goes to the billing
     * helper first and returns once it is handled. Request 10 with RESULT_OK only logs the account
     * name. Everything else is passed on to the current fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 8 || requestCode == 33) {
            if(resultCode == 156) {
                purchaseManager.buyBackup();
            } else if(resultCode == 157) {
                purchaseManager.buySync();
            } else if(resultCode == 155) {
                purchaseManager.buyPremium();
            } else if(resultCode == 158) {
                purchaseManager.buySubscription();
            }
       } else {
            if (requestCode == 10001) { // pass on the activity result to the billing helper
                // If the purchase manager has already been disposed, the billing result is dropped
                // instead of being passed to the fragment.
                if (purchaseManager == null) return;
                if (purchaseManager.billingHelper != null && purchaseManager.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
            if (requestCode == 10 && resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                LogFacade.info("Account = " + accountName);
            } else if(currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back closes an open drawer first, and only a second press reaches the default back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Saves the visible fragment's tag and the checked drawer item id under the keys onCreate
     * reads back when it rebuilds the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            outState.putString("currentfragment", currentFragment.getTag());
        }
        if (lastMenuItem != null) {
            outState.putInt("lastMenuitemSelected", lastMenuItem.getItemId());
        }
        super.onSaveInstanceState(outState);
    }



    /**
     * Keeps the menu for onUpdate and calls it at once, so the buy items match the purchase flags
     * as soon as they appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        onUpdate();
        return true;
    }

    /**
     * Stops the sync service, unregisters the screen receiver through the application context,
     * closes the database when initViews opened it, and disposes the billing helper by hand.
     * Disposal clears setupDone, unbinds if bound, marks the helper disposed and drops its
     * references. The process is killed last, after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        stopServer();

        if (appSession.screenReceiver != null) {
            PasswordID.getApplication().getApplicationContext().unregisterReceiver(appSession.screenReceiver);
        }

        if(initialized) {
            if (appSession.database != null) {
                if (appSession.database.isOpen()) {
                    appSession.database.close();
                }
                appSession.database = null;
            }
        }
        if(purchaseManager != null) {
            // dispose the billing helper and unbind it from the billing service
            if (purchaseManager.billingHelper != null) {
                BillingHelper helper = purchaseManager.billingHelper;
                helper.logDebug("Disposing.");
                helper.setupDone = false;
                // Unbinding happens only when a connection exists, the helper reports itself bound
                // and a context is still held.
                if (helper.serviceConnection != null && helper.bound) {
                    helper.logDebug("Unbinding from service.");
                    if (helper.context != null) {
                        helper.context.unbindService(helper.serviceConnection);
                    }
                }
                helper.disposed = true;
                helper.context = null;
                helper.serviceConnection = null;
                helper.service = null;
                helper.purchaseListener = null;
                purchaseManager.billingHelper = null;
            }
            purchaseManager = null;
        }
        super.onDestroy();
        // Ending the process also ends any service running in it, so nothing outlives the
        // activity.
        Process.killProcess(Process.myPid());
    }

    /**
     * Switches sections from the drawer. Each section records lastMenuItem, shows its fragment
     * through switchFragment with its localized title as tag, and sets the toolbar title, tab bar,
     * bottom bar and FAB. Home raises the FAB by bottomNavHeight, while the other sections keep
     * the baseline margins set first. Settings opens another activity, and exit ends the process.
     * The drawer closes for every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        CoordinatorLayout.LayoutParams lp  = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        // Settings is excluded because it leaves the current screen in place, so that screen's FAB
        // position has to stay as it is.
        if(menuItem.getItemId() != R.id.nav_Impostazioni) {
            lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin, fabLayoutParams.rightMargin, fabBottomMargin);
            fab.setLayoutParams(lp);
        }

        switch (menuItem.getItemId()) {
            case R.id.nav_Home:
                menuItem.setChecked(true);
                lastMenuItem = menuItem;
                // The tag is the localized title string, which restoreFragment later matches, so a
                // fragment's identity follows that string resource.
                currentFragment = switchFragment(HomeFragment.class, getString(R.string.title_sectionHome), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                lp.setMargins(fabLayoutParams.leftMargin, fabTopMargin + bottomNavHeight, fabLayoutParams.rightMargin, fabBottomMargin +  bottomNavHeight);
                fab.setLayoutParams(lp);
                bottomNavigation.setVisibility(View.VISIBLE);
                fab.setImageResource(R.drawable.ic_action_new_account);
                // The FAB listener is set again on every selection because each section targets a
                // different fragment instance, or hides the FAB.
                fab.setOnClickListener(RecordListFragment.getInstance());

                break;
            case R.id.nav_Categorie:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(CategoryListFragment.class, getString(R.string.title_sectionCategorie), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);

                fab.setImageResource(R.drawable.ic_action_new);
                fab.setOnClickListener(CategoryListFragment.getInstance());

                break;
            case R.id.nav_Tipi:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(TypeListFragment.class, getString(R.string.title_sectionTipi), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                fab.setImageResource(R.drawable.ic_action_new);
                fab.setOnClickListener(TypeListFragment.getInstance());

                break;
            case R.id.nav_Sincronizza:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(SyncroFragment.class, getString(R.string.title_sectionSincronizza), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Settagio_Server:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);

                currentFragment = switchFragment(SyncSetupFragment.class, getString(R.string.title_sectionServerSettings), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Importa:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(ImportCsvFragment.class, getString(R.string.title_sectionImporta), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Esporta:
                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(ExportCsvFragment.class, getString(R.string.title_sectionEsporta), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Readlog:

                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(ReadLogFragment.class, getString(R.string.title_sectionLog), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Advance_settings:

                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(AdvancedSettingsFragment.class, getString(R.string.title_sectionAdvancedSettings), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;
            case R.id.nav_Info:

                lastMenuItem = menuItem;
                menuItem.setChecked(true);
                currentFragment = switchFragment(AboutFragment.class, getString(R.string.title_sectionInfo), currentFragment);
                toolbar.setTitle(menuItem.getTitle());
                fab.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

                break;

            // Opens SettingsActivity without switching fragments, and moves the check mark back to
            // lastMenuItem so the drawer still highlights the section on screen.
            case R.id.nav_Impostazioni:
                Intent i = new Intent(activity, SettingsActivity.class);
                navigationView.setCheckedItem(R.id.nav_Readlog);
                menuItem.setChecked(false);
                lastMenuItem.setChecked(true);
                activity.startActivity(i);
                drawerLayout.refreshDrawableState();

                break;
            // Cancels the disconnect timers, stops the sync service, finishes the activity and
            // kills the process at once.
            case R.id.nav_Esci:

                int pid = Process.myPid();
                FingerprintSessionManager.cancelDisconnectTimers();
                stopServer();
                activity.finish();
                Process.killProcess(pid);

                break;
            // Any id not listed above only shows a short toast, and the drawer still closes below.
            default:
                Toast.makeText(getApplicationContext(), "Somethings Wrong", Toast.LENGTH_SHORT).show();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The drawer toggle gets the first chance at every item, and true is returned when it handles
     * one. The remaining ids open the drawer, settings or the notification settings, or start a
     * purchase. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!drawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();

            // Reached only when the toggle did not consume the home icon, and it opens the drawer
            // directly.
            if (id == android.R.id.home) {
                drawerLayout.openDrawer(GravityCompat.START);

            } else if (id == R.id.action_settings) {

                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);

            } else if (id == R.id.action_settings_notifications) {
                // Opens the system notification settings for this app, named by its package
                // through EXTRA_APP_PACKAGE.
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
            } else if (item.getItemId() == R.id.action_buybackup) {
                purchaseManager.buyBackup();
            } else if (item.getItemId() == R.id.action_buysyncronize) {
                purchaseManager.buySync();
            } else if (item.getItemId() == R.id.action_buypremium) {
                purchaseManager.buyPremium();
            } else if (item.getItemId() == R.id.action_buyabbonamento) {
                purchaseManager.buySubscription();
            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }
        return true;

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers with LocalBroadcastManager, so only broadcasts sent inside this app with the
        // "registrationComplete" action reach the receiver. onPause removes the registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
    }

}
