/*
 * Drives the launcher activity and its settings screens through Robolectric. It checks fingerprint
 * unlock, that preferences survive a process restart, that a password change re-encrypts records,
 * and that a database reset keeps the account. Each test starts from reset process statics,
 * reaches an unlocked MainActivity through firstRun, then acts through drawer items, dialogs and
 * preference listeners. The restart helper tears the activity down, clears statics and launches
 * again, so anything asserted afterwards must have been read back from storage. The fingerprint
 * test installs an in-memory provider named AndroidKeyStore and removes it at the end, since
 * Security providers are process-wide.
 */
package it.pelnovex.passwordid.activity;

import static it.pelnovex.passwordid.AppStart.idle;
import static it.pelnovex.passwordid.AppStart.loginDialog;
import static it.pelnovex.passwordid.AppStart.setStatic;
import static it.pelnovex.passwordid.AppStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.security.keystore.KeyGenParameterSpec;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import it.pelnovex.passwordid.AppStart;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwords.R;

/** Fingerprint, settings, change password and reset database, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Controller of the current launch; firstRun and restart replace it, and restart needs it set
     * so it can tear the old activity down first.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void newProcess() throws Exception {
        AppStart.newProcess();
        // AsyncTasks run synchronously on the calling thread, so work started by a click has
        // finished by the time idle() returns and assertions can see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // restart calls this method again, so the storage permissions are granted anew in every
        // simulated process.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Cancels the session manager's disconnect timers so none of them fires into the next
        // test.
        FingerprintSessionManager.cancelDisconnectTimers();
    }

    /**
     * The order matters: the old activity goes through pause, stop and destroy before statics are
     * reset, then a fresh launch follows. Values asserted after this come from files, preferences
     * or the database, not from memory.
     */
    private MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        controller = AppStart.launch();
        return (MainActivity) controller.get();
    }

    private static View loginView(Activity a) {
        // Returns null once no login dialog is showing, which tests use to assert a dismissal;
        // otherwise returns the dialog's root view.
        return loginDialog(a) == null ? null : loginDialog(a).getView();
    }

    private static void click(View root, int id) {
        // The idle after the click runs the main looper, so posted callbacks and dialog changes
        // apply before the caller asserts.
        root.findViewById(id).performClick();
        idle();
    }

    private MainActivity firstRun(String password) throws Exception {
        controller = AppStart.firstRun(password);
        return (MainActivity) controller.get();
    }

    private static FingerprintSessionManager session() {
        return FingerprintSessionManager.getSessionManager();
    }

    private static void nav(MainActivity a, int item) {
        // Calls the activity's navigation handler directly with the item taken from the navigation
        // view's menu, the same call a tap on the drawer would make.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(item));
        idle();
    }

    /**
     * Presses the positive button of the most recent dialog, so it must come right after the
     * action that opened the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the decrypted records or the stored ciphered ones, formats each as uid=value1/value2,
     * and sorts so query order doesn't matter. An equal plain list shows content was kept; a
     * changed ciphered list shows the records were re-encrypted.
     */
    private static List<String> records(boolean ciphered) {
        List<String> values = new ArrayList<>();
        for (FullRecord r : ciphered ? session().openDatabase().getAllFullRecordsCiphered() : session().openDatabase().getAllFullRecords()) {
            values.add(r.getUid() + "=" + r.value1.value + "/" + r.value2.value);
        }
        Collections.sort(values);
        return values;
    }

    @Test
    public void fingerprintEnrollmentThenUnlock() throws Exception {
        // The fake provider must be registered before the app asks for a key. The finally block
        // undoes this and clears the session manager's cached keystore.
        Security.addProvider(new TestKeyStore());
        try {
            ShadowFingerprintManager fm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
            // Hardware present, one enrolled finger, a secure keyguard and the fingerprint
            // permission are set together; with them the first-run dialog shows the fingerprint
            // container.
            fm.setIsHardwareDetected(true);
            fm.setDefaultFingerprints(1);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);

            // after the first password the app offers to store it behind the fingerprint
            MainActivity a = firstRun("segreto1");
            assertEquals(View.VISIBLE, loginView(a).findViewById(R.id.fingerprint_container).getVisibility());
            fm.authenticationSucceeds();
            // Advances the main looper two seconds so delayed work after authentication runs
            // before the dialog is checked.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertNull(loginView(a));
            File files = a.getFilesDir();
            assertTrue(new File(files, "pwd").length() > 0);
            // After enrollment the files directory holds a non-empty pwd file and a 16-byte iv
            // file.
            assertEquals(16, new File(files, "iv").length());

            // a later start unlocks with the finger alone
            a = restart();
            assertEquals(View.VISIBLE, loginView(a).findViewById(R.id.fingerprint_container).getVisibility());
            fm.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertNull(loginView(a));
            // 0 is the connectionState seen after a successful login. The password read back
            // through the finger is the one typed at first run.
            assertEquals(0, session().connectionState);
            assertEquals("segreto1", session().getPassword());

            // a stored password that no longer opens the database: the password is asked,
            // with the choice not to use the finger again, which the next start keeps
            Files.write(new File(files, "pwd").toPath(), new byte[16]);
            // With pwd overwritten by 16 zero bytes, the finger still authenticates, but the
            // password stage appears and offers use_fingerprint_in_future_check.
            a = restart();
            fm.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            View d = loginView(a);
            assertEquals(View.VISIBLE, d.findViewById(R.id.use_fingerprint_in_future_check).getVisibility());
            type(d, R.id.password, "segreto1");
            ((CheckBox) d.findViewById(R.id.use_fingerprint_in_future_check)).setChecked(false);
            click(d, R.id.second_dialog_button);
            assertNull(loginView(a));
            a = restart();
            // backup_container is the stage the plain password login shows in the other tests, so
            // the unchecked box was stored and the finger isn't offered.
            assertEquals(View.VISIBLE, loginView(a).findViewById(R.id.backup_container).getVisibility());
        } finally {
            // Removed by the same name the TestKeyStore constructor registers under.
            Security.removeProvider("AndroidKeyStore");
            // Clears the session manager's static keystore by reflection, so an instance obtained
            // from the fake provider isn't reused by later tests.
            setStatic(FingerprintSessionManager.class, "androidKeyStore", null);
        }
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        MainActivity a = firstRun("segreto1");
        nav(a, R.id.nav_Impostazioni);
        // The settings item starts SettingsActivity by intent; Robolectric records it, and the
        // test builds the activity from that same intent.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // Header 0 is expected to hold the timeout, list-size and on/off options, and header 1 the
        // backup ones.
        for (int i = 0; i < 2; i++) {
            // a phone shows one pane: the header's fragment replaces the list
            headers.onHeaderClick((android.preference.PreferenceActivity.Header) headers.getListAdapter().getItem(i), i);
            idle();
            PreferenceFragment f = null;
            // Keeps the last PreferenceFragment in the manager, which after the header click is
            // the one just shown.
            for (Fragment x : headers.getFragmentManager().getFragments()) if (x instanceof PreferenceFragment) f = (PreferenceFragment) x;
            if (i == 0) {
                set(f, R.string.prefs_key_timeoutlogin, "120");
                set(f, R.string.prefs_key_timeoutSincro, "90");
                set(f, R.string.prefs_key_maxMostUsed, "7");
                set(f, R.string.prefs_key_maxMostUsed, ""); // a cleared number is refused: 7 stays
                set(f, R.string.prefs_key_maxLastUsed, "8");
                set(f, R.string.prefs_key_time_out_sincro_comunication, "9");
                ((CheckBoxPreference) f.findPreference(a.getString(R.string.key_prefs_automaticlogoff_onscreen_off))).setChecked(false);
                ((CheckBoxPreference) f.findPreference(a.getString(R.string.key_prefs_automatic_startup_server))).setChecked(true);
                // Checked at once, to show the listeners update the live session and not only
                // storage.
                assertEquals(120, session().loginTimeoutSeconds);
                assertFalse(session().logoffOnScreenOff);
            } else {
                set(f, R.string.prefs_key_backupEveryNumDays, "3");
                set(f, R.string.prefs_key_backupDepth, "30");
                set(f, R.string.prefs_key_lastBackupTime, "1234");
                set(f, R.string.prefs_key_lastBackupTime, "x"); // non-numeric: 1234 stays
                ((CheckBoxPreference) f.findPreference("automatic_backup")).setChecked(true);
                // Runs the looper so the alarm scheduling triggered by the checkbox happens before
                // the alarm manager is queried.
                idle();
                AlarmManager am = a.getSystemService(AlarmManager.class);
                // backupEveryNumDays of 3 gives a repeat interval of 3 × INTERVAL_DAY, three days
                // in milliseconds.
                assertEquals(3 * AlarmManager.INTERVAL_DAY, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
            }
        }
        // a new process reads them all back
        a = restart();
        // maxMostUsed reads 7 because the empty value was refused, and the last backup time reads
        // 1234 because "x" was refused.
        FingerprintSessionManager s = session();
        assertEquals(120, s.loginTimeoutSeconds);
        assertEquals(90, s.syncTimeoutSeconds);
        assertEquals(7, s.maxMostUsed);
        assertEquals(8, s.maxLastUsed);
        assertEquals(9, s.syncCommunicationTimeout);
        assertFalse(s.logoffOnScreenOff);
        assertTrue(s.automaticStartupServer);
        assertTrue(s.automaticBackup);
        assertEquals(3, s.backupEveryNumDays);
        assertEquals(30, s.backupDepth);
        // The last backup time is read through the activity rather than from a session field.
        assertEquals(1234, s.reloadLastBackupTime(a));
    }

    /** The app killed in the background while in the settings: back in it, the password is asked. */
    @Test
    public void settingsRestoredInNewProcessAskPassword() throws Exception {
        MainActivity a = firstRun("segreto1");
        nav(a, R.id.nav_Impostazioni);
        Intent open = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        Bundle saved = new Bundle();
        // The bundle is saved before both activities are destroyed, as the system keeps it while
        // the process dies.
        settings.saveInstanceState(saved);
        settings.pause().stop().destroy();
        controller.pause().stop().destroy();
        // Statics are reset, so the session holds no password when SettingsActivity is recreated
        // from the bundle.
        newProcess();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup(saved).get();
        idle();
        View d = loginView(s);
        // The login dialog appears over the settings activity itself, in the password stage.
        assertEquals(View.VISIBLE, d.findViewById(R.id.backup_container).getVisibility());
        type(d, R.id.password, "segreto1");
        click(d, R.id.second_dialog_button);
        assertNull(loginView(s));
        // Unlocking reaches state 0 without going back through MainActivity.
        assertEquals(0, session().connectionState);
    }

    /** As the preference's dialog does on OK: the change listener, then the stored text. */
    private static void set(PreferenceFragment f, int key, String value) {
        EditTextPreference p = (EditTextPreference) f.findPreference(f.getString(key));
        // The text is stored only when the listener accepts the value; a refused value leaves the
        // previous text in place.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setText(value);
        // This holds only if the summary shows the value handed to the listener, whether it was
        // refused or not.
        assertEquals(value, p.getSummary());
        idle();
    }

    @Test
    public void changePasswordReencryptsRecords() throws Exception {
        MainActivity a = firstRun("segreto1");
        List<String> plain = records(false);
        List<String> ciphered = records(true);
        nav(a, R.id.nav_Advance_settings);
        View v = a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.title_sectionAdvancedSettings)).getView();
        // A wrong old password is expected to leave an error on the old-password field.
        type(v, R.id.editTextOldPwd, "sbagliata");
        type(v, R.id.editTextNewPwd, "nuova123");
        type(v, R.id.editTextConfirmPwd, "nuova123");
        click(v, R.id.button_cambiapwd);
        assertNotNull(((EditText) v.findViewById(R.id.editTextOldPwd)).getError());
        type(v, R.id.editTextOldPwd, "segreto1");
        // "abc" as the new password is expected to leave an error on the new-password field.
        type(v, R.id.editTextNewPwd, "abc");
        click(v, R.id.button_cambiapwd);
        assertNotNull(((EditText) v.findViewById(R.id.editTextNewPwd)).getError());
        type(v, R.id.editTextNewPwd, "nuova123");
        // a step of the re-keying fails (an object named like a temporary table is in the way):
        // the tables are not swapped and the password stays
        session().database.connection.createStatement().execute("CREATE VIEW syncrotabletmp AS SELECT 1");
        // Each attempt needs the click and then the confirmation dialog's positive button.
        click(v, R.id.button_cambiapwd);
        confirm();
        assertEquals("segreto1", session().getPassword());
        // Both snapshots unchanged means no record was rewritten under a new key.
        assertEquals(plain, records(false));
        assertEquals(ciphered, records(true));
        // Once the view is dropped, the same click and confirmation succeed.
        session().database.connection.createStatement().execute("DROP VIEW syncrotabletmp");
        click(v, R.id.button_cambiapwd);
        confirm();
        assertEquals("nuova123", session().getPassword());
        assertEquals(plain, records(false));
        // An equal plain list and a changed ciphered list mean the same content is now encrypted
        // under the new password.
        assertNotEquals(ciphered, records(true));

        // the next start takes the new password only
        a = restart();
        View d = loginView(a);
        // The old password is refused at the next start, and only the new one closes the dialog.
        type(d, R.id.password, "segreto1");
        click(d, R.id.second_dialog_button);
        assertNotNull(((EditText) d.findViewById(R.id.password)).getError());
        type(d, R.id.password, "nuova123");
        click(d, R.id.second_dialog_button);
        assertNull(loginView(a));
        assertEquals(plain, records(false));
    }

    @Test
    public void resetDatabaseKeepsAccount() throws Exception {
        MainActivity a = firstRun("segreto1");
        // A snapshot of what first run creates, before the records and categories are deleted.
        List<String> fresh = records(false);
        session().openDatabase().deleteAllRecords();
        session().openDatabase().deleteAllCategories();
        assertNotEquals(fresh, records(false));
        nav(a, R.id.nav_Advance_settings);
        View v = a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.title_sectionAdvancedSettings)).getView();
        // Recreating the database needs this click followed by a confirmation.
        click(v, R.id.button_ricreadb);
        confirm();
        // The reset restores the first-run record count and 10 active categories, while the header
        // keeps the e-mail entered at first run.
        assertEquals(fresh.size(), records(false).size());
        assertEquals(10, session().openDatabase().getAllActiveCategories().size());
        BackupHeader info = session().openDatabase().getSyncro();
        assertEquals("mario@example.com", info.email.value);

        // Logging in with the original password after a restart shows the account and password
        // survived the reset.
        a = restart();
        View d = loginView(a);
        type(d, R.id.password, "segreto1");
        click(d, R.id.second_dialog_button);
        assertNull(loginView(a));
    }

    /** The device keystore the fingerprint key lives in ("AndroidKeyStore"), which the JVM lacks. */
    public static final class TestKeyStore extends Provider {
        /**
         * Generator and Store share this static map, so a key generated before restart is still
         * found afterwards. It is cleared only when a new provider is constructed.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public TestKeyStore() {
            // The name AndroidKeyStore is what the app asks for and what the test's finally block
            // removes.
            super("AndroidKeyStore", 1.0, "keys kept in memory");
            KEYS.clear();
            // Maps the KeyStore type AndroidKeyStore and the KeyGenerator algorithm AES to the
            // inner classes by name. The JCA creates them reflectively, which is why they are
            // public static.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        /**
         * Makes a random 32-byte AES key and files it under the alias taken from the
         * KeyGenParameterSpec given to engineInit, so that init must come before generation.
         */
        public static final class Generator extends KeyGeneratorSpi {
            private String alias;
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(int keysize, SecureRandom random) { }
            @Override protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Only key entries exist, backed by KEYS; certificate lookups return null and load and
         * store do nothing. A keystore load therefore always succeeds and shows whatever the map
         * holds.
         */
        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            /**
             * Enumerates a copy of the key set, so later changes to the map don't affect an
             * enumeration already handed out.
             */
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }
}
