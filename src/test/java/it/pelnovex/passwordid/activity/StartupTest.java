/*
 * Launches the app the way the launcher does and checks first-run setup, password login, and
 * locking after a timeout or screen off. It also checks the about screen and its dynamic shortcut,
 * save and restore of the home screen, the backup alarm the application's onCreate re-arms, and
 * the log file. Each test starts from reset process statics; firstRun walks the first-run dialog
 * through its validation errors to success, and most tests build on the activity it returns. Lock
 * state is read from connectionState, which is 0 after a login and 2000 while the password is
 * asked.
 */
package it.pelnovex.passwordid.activity;

import static it.pelnovex.passwordid.AppStart.idle;
import static it.pelnovex.passwordid.AppStart.loginDialog;
import static it.pelnovex.passwordid.AppStart.ok;
import static it.pelnovex.passwordid.AppStart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.AppStart;
import it.pelnovex.passwordid.DynamicShortcutActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.fragment.RecordListFragment;
import it.pelnovex.passwordid.util.RepeatingAlarmBackup;
import it.pelnovex.passwords.R;

/** The app started as the manifest's launcher starts it, and the backup re-armed at start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Controller of the current launch; tests destroy it before starting a later launch.
     */
    private ActivityController<? extends Activity> controller;

    /** Each test is a fresh process: the app's statics start empty, as after a real launch. */
    @Before
    public void newProcess() throws Exception {
        AppStart.newProcess();
    }

    @After
    public void tearDown() {
        // Cancels the session manager's timers so none of them fires into the next test.
        FingerprintSessionManager.cancelDisconnectTimers();
    }

    private Activity launch() throws Exception {
        controller = AppStart.launch();
        return controller.get();
    }

    /** First run: the first-run stage of the login dialog, e-mail and password twice. */
    private Activity firstRun(String password) throws Exception {
        Activity a = launch();
        View d = loginDialog(a).getView();
        // The first-access stage is expected only while no database exists, which the fresh
        // process and files provide.
        assertEquals(View.VISIBLE, d.findViewById(R.id.first_access_container).getVisibility());
        type(d, R.id.email, "mario@example.com");
        type(d, R.id.password1, "abc");
        type(d, R.id.confirmpassword, "abc");
        // "abc" in both fields is refused with an error on password1, and a mismatched
        // confirmation with an error on confirmpassword. Only the third ok, with matching valid
        // fields, goes through.
        ok(d);
        assertNotNull(((EditText) d.findViewById(R.id.password1)).getError());
        type(d, R.id.password1, password);
        type(d, R.id.confirmpassword, password + "x");
        ok(d);
        assertNotNull(((EditText) d.findViewById(R.id.confirmpassword)).getError());
        type(d, R.id.confirmpassword, password);
        ok(d);
        return a;
    }

    private static int homeListSize() {
        // Counts the home list's items through the view of the RecordListFragment instance.
        RecyclerView list = RecordListFragment.getInstance().getView().findViewById(R.id.detlist_list);
        return list.getAdapter().getItemCount();
    }

    private static int state() {
        return FingerprintSessionManager.getSessionManager().connectionState;
    }

    @Test
    public void firstRunCreatesDatabaseAndShowsHome() throws Exception {
        Activity a = firstRun("segreto1");
        assertNull(loginDialog(a));
        assertEquals(0, state());
        // The database path of " " with the space trimmed leaves the databases directory ending in
        // a separator, and passwords.db is appended to it.
        assertTrue(AppSession.isValidDatabase(a.getDatabasePath(" ").getAbsolutePath().trim() + "passwords.db"));
        assertEquals("mario@example.com", ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertTrue(homeListSize() > 0);
    }

    @Test
    public void laterStartRefusesWrongPassword() throws Exception {
        firstRun("segreto1");
        controller.pause().stop().destroy();
        newProcess();
        Activity a = launch();
        View d = loginDialog(a).getView();
        assertEquals(View.VISIBLE, d.findViewById(R.id.backup_container).getVisibility());
        type(d, R.id.password, "sbagliata");
        ok(d);
        assertNotNull(((EditText) d.findViewById(R.id.password)).getError());
        // A wrong password leaves the dialog open with an error and the state at 2000.
        assertEquals(2000, state());
        type(d, R.id.password, "segreto1");
        ok(d);
        assertNull(loginDialog(a));
        assertEquals(0, state());
        assertTrue(homeListSize() > 0);
    }

    @Test
    public void loginTimeoutLocksAndUnlocks() throws Exception {
        Activity a = firstRun("segreto1");
        // Running the looper one second past loginTimeoutSeconds lets the timeout fire and lock
        // the session.
        shadowOf(Looper.getMainLooper()).idleFor(FingerprintSessionManager.getSessionManager().loginTimeoutSeconds + 1, TimeUnit.SECONDS);
        assertEquals(2000, state());
        View d = loginDialog(a).getView();
        type(d, R.id.password, "segreto1");
        ok(d);
        assertEquals(0, state());
        // screen off locks at once; the next resume asks again
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off gives 1999 with no dialog yet; the next resume shows the login dialog and
        // moves the state to 2000.
        assertEquals(1999, state());
        controller.pause().resume();
        idle();
        assertNotNull(loginDialog(a));
        assertEquals(2000, state());
    }

    @Test
    public void aboutAndInfoShortcut() throws Exception {
        MainActivity a = (MainActivity) firstRun("segreto1");
        android.support.design.widget.NavigationView nav = a.findViewById(R.id.navigation_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_Info));
        idle();
        View about = a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.title_sectionInfo)).getView();
        assertTrue(((TextView) about.findViewById(R.id.version_app)).getText().toString().contains("1.0"));

        ShortcutInfo info = null;
        // Finds the dynamic shortcut whose short label is Info; its last intent is the one that
        // opens the target.
        for (ShortcutInfo s : a.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("Info".contentEquals(s.getShortLabel())) info = s;
        }
        Intent[] intents = info.getIntents();
        Intent open = intents[intents.length - 1];
        // Resolves the intent through the manifest with MATCH_DEFAULT_ONLY, proving the shortcut
        // can reach DynamicShortcutActivity.
        ActivityInfo target = a.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(DynamicShortcutActivity.class.getName(), target.name);
        Activity shortcut = Robolectric.buildActivity(DynamicShortcutActivity.class, open).setup().get();
        assertTrue(((TextView) shortcut.findViewById(R.id.version_app)).getText().toString().contains("1.0"));

        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_Esci));
        // The nav_Esci item finishes the activity.
        assertTrue(a.isFinishing());
    }

    // The home screen's fragment restored with the activity but without its view (created, not
    // started), then saved and closed again.
    @Test
    public void homeRestoredWithoutViewSavesAndCloses() throws Exception {
        Activity a = firstRun("segreto1");
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        // Only create runs, never start, so the restored fragment exists without a view.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, a.getIntent()).create(saved);
        // Saving and destroying again must not throw even though the fragment has no view.
        again.saveInstanceState(new Bundle()).destroy();
        assertTrue(again.get().isDestroyed());
    }

    @Test
    public void backupAlarmRearmedAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the application's onCreate sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_backup", true).commit();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // armed as SettingsActivity arms it, for a time long gone
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, 1000, 1000,
                PendingIntent.getBroadcast(app, 0, new Intent(app, RepeatingAlarmBackup.class), 0));
        // Calling the application's onCreate again stands for a new start of the app.
        app.onCreate();
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The alarm set in the past has been replaced by one due in the future.
        assertTrue(next > System.currentTimeMillis());
    }

    @Test
    public void logFileAndViewerTag() throws Exception {
        launch();
        // The log directory is app_name/logger under external storage, and every file in it is
        // read and concatenated.
        File dir = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/logger");
        String text = "";
        for (File f : dir.listFiles()) text += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(text.contains("I passwordid INIZIO APPLICAZIONE"));
        // the log viewer filters logcat on "passwordid:"
        boolean found = false;
        // ShadowLog keeps the Log calls by tag, so the message must also have reached logcat under
        // passwordid.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("passwordid")) {
            found |= "INIZIO APPLICAZIONE".equals(item.msg);
        }
        assertTrue(found);
    }
}
