/*
 * Runs backup, plain export, restore, the backup alarm and sync end to end through MainActivity's
 * navigation drawer, after a new process start and a first-run login. Files are written under
 * PasswordID in external storage. The helpers click buttons and confirm dialogs, then poll with
 * waitFor, which sleeps and idles the main looper so task results reach the screens. For sync, a
 * second copy of the app's classes loaded by its own class loader plays the other device, with its
 * own session and database. A local relay (link and pass) can rewrite or cut the line protocol
 * between the sync screen and that server. Tests that need to control timing capture AsyncTask
 * runnables and run them by hand.
 */
package it.pelnovex.passwordid.syncro;

import static it.pelnovex.passwordid.AppStart.firstRun;
import static it.pelnovex.passwordid.AppStart.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;

import it.pelnovex.passwordid.AppStart;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.activity.SettingsActivity;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.SyncInfo;
import it.pelnovex.passwordid.fragment.ImportCsvFragment;
import it.pelnovex.passwordid.service.IntentSyncroService;
import it.pelnovex.passwordid.util.RepeatingAlarmBackup;
import it.pelnovex.passwords.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Encrypted backup, plain export, restore, scheduled backup, sync server, sync now, sync settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {

    /**
     * One value holds a comma, quotes and a newline, to test CSV quoting. Its first word also lets
     * the backup test check that the plain text is absent from the ciphered file.
     */
    private static final String TEXT = "Rossi, Mario \"il capo\"\nseconda riga";

    private MainActivity a;

    private ActivityController<? extends Activity> controller;

    @Before
    public void newProcess() throws Exception {
        // Each test starts as a new process, so state held by the previous one is not reused.
        AppStart.newProcess();
        a = start();
    }

    @After
    public void tearDown() {
        // Stops the session's disconnect timers so none keeps running after the test.
        FingerprintSessionManager.cancelDisconnectTimers();
    }

    /** First run of the launcher: the login dialog creates the database. */
    private MainActivity start() throws Exception {
        controller = firstRun("segreto1");
        MainActivity a = (MainActivity) controller.get();
        // Storage permissions are granted up front so the export and import screens do not stop at
        // a request. interruptedPermissionRequestGrantsNothing denies them again.
        shadowOf(a.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        return a;
    }

    /** Lets background tasks run while the main looper keeps delivering their results. */
    private static void waitFor(long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before every sleep, and the looper is idled once more after the
        // loop so a result posted at the last moment is still delivered. On timeout the method
        // simply returns and the caller's asserts report the failure.
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        idle();
    }

    private static DataStore db() {
        // Gets the store through the session, the same path the app's screens use.
        return FingerprintSessionManager.getSessionManager().openDatabase();
    }

    /** A new record (a copy of a sample one) with the given text. */
    private static FullRecord record(String text) {
        // Starts from the first sample record, so the new record has a category and type that
        // exist.
        FullRecord r = db().getAllFullRecords().get(0).copyWithCustomType("");
        r.value1 = new EncryptedField(text);
        return r;
    }

    private static FullRecord enter(String text) {
        FullRecord r = record(text);
        assertTrue(db().insertRecord(r));
        return r;
    }

    private void nav(int item) {
        NavigationView nav = a.findViewById(R.id.navigation_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File appFolder(String sub) {
        // Both the backup and export folders are under PasswordID in the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "PasswordID/" + sub);
    }

    private static String[] names(File dir) {
        String[] n = dir.list();
        // list returns null while the folder does not exist yet. An empty array lets callers poll
        // before the first file is written.
        if (n == null)
            return new String[0];
        // Sorting makes positions fixed: categories, customtypes, records, syncro, types.
        Arrays.sort(n);
        return n;
    }

    /** ExportCsvFragment: a button, its confirmation, then the task until the five files are there. */
    private File export(int button, String sub) throws Exception {
        nav(R.id.nav_Esporta);
        a.findViewById(button).performClick();
        idle();
        confirm();
        final File dir = appFolder(sub);
        // Done when all five files exist and the backup button is enabled again, meaning the task
        // has ended and the screen has seen it.
        waitFor(10000, () -> names(dir).length == 5 && a.findViewById(R.id.buttonBackup).isEnabled());
        return dir;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed right away so the app
        // can bind to that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** SyncSetupFragment: types the remote host and ports and saves them. */
    private void syncSettings(String host, int remotePort, int localPort) {
        nav(R.id.nav_Settagio_Server);
        ((EditText) a.findViewById(R.id.editTextRemoteHostE)).setText(host);
        ((EditText) a.findViewById(R.id.editTextRemotePortE)).setText(String.valueOf(remotePort));
        ((EditText) a.findViewById(R.id.EditTextLocalPortE)).setText(String.valueOf(localPort));
        a.findViewById(R.id.buttonSave).performClick();
        idle();
    }

    @Test
    public void encryptedBackupWritesFiveTimestampedFiles() throws Exception {
        enter(TEXT);
        File dir = export(R.id.buttonBackup, "backup");
        String[] n = names(dir);
        // The stamp is the text between "categories." and ".csv". For
        // categories.20200101-000000.csv that is 20200101-000000: eight digits, a dash and six
        // digits.
        String stamp = n[0].substring("categories.".length(), n[0].length() - 4);
        assertTrue(stamp.matches("\\d{8}-\\d{6}"));
        // The five names appear in sorted order, all sharing the same stamp.
        assertArrayEquals(new String[]{"categories." + stamp + ".csv", "customtypes." + stamp + ".csv",
                "records." + stamp + ".csv", "syncro." + stamp + ".csv", "types." + stamp + ".csv"}, n);
        String records = new String(java.nio.file.Files.readAllBytes(new File(dir, n[2]).toPath()), "UTF-8");
        assertTrue(records.startsWith("\"uid\",\"duid\",\"lastaccess\""));
        // the values are written as the database keeps them, ciphered
        assertFalse(records.contains("Rossi"));
        // A backup also adds one import/export entry.
        assertEquals(1, db().getNumImportExport());
    }

    @Test
    public void plainExportKeepsCommasQuotesAndNewlines() throws Exception {
        FullRecord r = enter(TEXT);
        File dir = export(R.id.buttonExport, "export");
        assertArrayEquals(new String[]{"categories.csv", "customtypes.csv", "records.csv", "syncro.csv", "types.csv"}, names(dir));
        CSVReader csv = new CSVReader(new FileReader(new File(dir, "records.csv")));
        String[] header = csv.readNext();
        String found = null;
        // The column is looked up by its header name, so the check does not depend on column
        // order. CSVReader joins the quoted multi-line value back into one field.
        for (String[] row; (row = csv.readNext()) != null; )
            if (row[0].equals(r.getUid()))
                found = row[Arrays.asList(header).indexOf("value1")];
        csv.close();
        assertEquals(TEXT, found);
    }

    @Test
    public void restoreListsBackupAndBringsDeletedRecordBack() throws Exception {
        FullRecord r = enter(TEXT);
        export(R.id.buttonBackup, "backup");
        // End index 26 is 11 characters for "categories." plus 15 for the stamp.
        String stamp = names(appFolder("backup"))[0].substring("categories.".length(), 26);
        assertTrue(db().deleteRecord(db().findRecord(r.getUid())));
        // A purge cutoff one second in the future removes the deleted row entirely. findRecord
        // then gives null, so the restore has to recreate the row rather than just clear a flag.
        db().purgeAllDeletedRecords(System.currentTimeMillis() + 1000);
        assertNull(db().findRecord(r.getUid()));

        nav(R.id.nav_Importa);
        final View page = ImportCsvFragment.getInstance().getView();
        // The spinner lists backup sets by stamp and has the one just written selected.
        assertEquals(stamp, ((Spinner) page.findViewById(R.id.spinnerBackup)).getSelectedItem());
        page.findViewById(R.id.buttonImport).performClick();
        idle();
        confirm();
        // The import button being enabled again marks the end of the restore task.
        waitFor(10000, () -> page.findViewById(R.id.buttonImport).isEnabled());
        FullRecord back = db().findRecord(r.getUid());
        assertNotNull(back);
        assertEquals(TEXT, back.value1.value);
        assertFalse(back.isDeleted());
    }

    /** A backup set whose records file is empty (a write cut short) is reported, not a crash. */
    @Test
    public void restoreOfEmptyBackupIsReported() throws Exception {
        File dir = appFolder("backup");
        dir.mkdirs();
        // The files are empty but their names carry a valid stamp, so the set is listed and
        // selected.
        for (String table : new String[]{"records", "types", "categories", "customtypes", "syncro"})
            new File(dir, table + ".20200101-000000.csv").createNewFile();
        nav(R.id.nav_Importa);
        final View page = ImportCsvFragment.getInstance().getView();
        page.findViewById(R.id.buttonImport).performClick();
        idle();
        confirm();
        waitFor(10000, () -> page.findViewById(R.id.buttonImport).isEnabled());
        assertEquals(a.getString(R.string.msg_import_db_corrotto), ShadowToast.getTextOfLatestToast());
    }

    /** The backup and restore tasks finish after their screen is gone. */
    @Test
    public void backupAndRestoreFinishAfterTheirScreenIsGone() throws Exception {
        FullRecord r = enter(TEXT);
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued instead of run, so the test chooses when each one runs: after the
        // activity or screen it came from is gone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        nav(R.id.nav_Esporta);
        a.findViewById(R.id.buttonBackup).performClick();
        idle();
        confirm();
        // the device is rotated while the backup runs
        controller.recreate();
        a = (MainActivity) controller.get();
        // The backup task runs against the recreated activity. Five files prove it finished.
        tasks.remove(0).run();
        idle();
        assertEquals(5, names(appFolder("backup")).length);

        // The record is only marked deleted here, with no purge, so the restore has to clear the
        // flag.
        assertTrue(db().deleteRecord(db().findRecord(r.getUid())));
        nav(R.id.nav_Importa);
        ImportCsvFragment.getInstance().getView().findViewById(R.id.buttonImport).performClick();
        idle();
        confirm();
        // the user leaves the restore screen while the restore runs
        nav(R.id.nav_Home);
        // Index 0 again, because the backup runnable has already been removed.
        tasks.remove(0).run();
        idle();
        assertFalse(db().findRecord(r.getUid()).isDeleted());
    }

    /** A permission request that is interrupted delivers no results. */
    @Test
    public void interruptedPermissionRequestGrantsNothing() throws Exception {
        shadowOf(a.getApplication()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        nav(R.id.nav_Importa);
        // The request code comes from the screen's last permission request. Empty permission and
        // result arrays are what an interrupted request delivers.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[0], new int[0]);
        idle();
        // Without a granted permission the backup list stays empty.
        assertEquals(0, ((Spinner) ImportCsvFragment.getInstance().getView().findViewById(R.id.spinnerBackup)).getCount());
    }

    @Test
    public void automaticBackupAlarmRunsBackupTaskAndBootRearmsIt() throws Exception {
        Context app = a.getApplicationContext();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        // SettingsActivity is set up first so the preference change below reaches the app.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("automatic_backup", true).commit();
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent saves an intent aimed at RepeatingAlarmBackup.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RepeatingAlarmBackup.class.getName(), fired.getComponent().getClassName());

        // the alarm goes off: RepeatingAlarmBackup starts BackupTask, which writes a timestamped backup
        app.sendBroadcast(fired);
        idle();
        final File dir = appFolder("backup");
        // Waits up to 15 seconds for the five backup files.
        waitFor(15000, () -> names(dir).length == 5);
        assertEquals(5, names(dir).length);
        // A finished run stores its last backup time.
        assertTrue(prefs.getLong(app.getString(R.string.prefs_key_lastBackupTime), 0) > 0);

        // after a reboot the alarm is set again
        manager.cancel(alarm.operation);
        // The alarm is cancelled first, so the next check proves the boot receiver set a new one.
        assertNull(alarms.getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        // alarms cleared (an update, a forced stop), then the app's process starts again
        manager.cancel(alarm.operation);
        // Cancelling the PendingIntent as well removes every trace of the alarm. The application's
        // onCreate must then schedule it again.
        alarm.operation.cancel();
        a.getApplication().onCreate();
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void serverSwitchStartsServiceAnsweringOnLoopback() throws Exception {
        int port = freePort();
        // Remote port 4445 is only stored. The server listens on the local port.
        syncSettings("127.0.0.1", 4445, port);
        a.findViewById(R.id.switchServer).performClick();
        idle();
        Intent started;
        // Other services may have been started earlier, so this skips ahead to the
        // IntentSyncroService intent.
        do {
            started = shadowOf(a.getApplication()).getNextStartedService();
        } while (!IntentSyncroService.class.getName().equals(started.getComponent().getClassName()));
        // The service is told to listen on the saved local port.
        assertEquals(port, started.getIntExtra("port", 0));
        // Robolectric's ResultReceiver calls back on the sending (server) thread, where Android would post
        // to the main thread; the activity's progress dialog is not under test here
        started.putExtra("receiver", new ResultReceiver(null));
        // The service is built and started by hand from the recorded intent, since the shadow
        // application only records it.
        ServiceController<IntentSyncroService> service = Robolectric.buildService(IntentSyncroService.class, started)
                .create().startCommand(0, 1);
        // The header holds the userId the server asks for.
        BackupHeader h = db().getSyncro();
        // the password is compared as typed: in other letters' case it is refused
        try (Socket s = connect(port)) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            // The server prompts with User: and then Password:. A password in a different case
            // ends the session with Bye.
            assertEquals("User:", in.readLine());
            out.println(h.userId);
            assertEquals("Password:", in.readLine());
            out.println(FingerprintSessionManager.getSessionManager().getPassword().toUpperCase());
            assertEquals("Bye", in.readLine());
        }
        try (Socket s = connect(port)) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            assertEquals("User:", in.readLine());
            out.println(h.userId);
            assertEquals("Password:", in.readLine());
            out.println(FingerprintSessionManager.getSessionManager().getPassword());
            // After a correct login the server answers Benvenuto. info returns a CSV header line,
            // then a line with local port, remote port and host, then an empty line that ends the
            // reply. quit gets Bye.
            assertEquals("Benvenuto", in.readLine());
            out.println("info");
            assertTrue(in.readLine().startsWith("\"databasename\",\"version\""));
            assertTrue(in.readLine().contains("\"" + port + "\",\"4445\",\"127.0.0.1\""));
            assertEquals("", in.readLine());
            out.println("quit");
            assertEquals("Bye", in.readLine());
        } finally {
            // Destroying the service shuts down the server it started.
            service.destroy();
        }
    }

    /** Connects to the server thread once it listens (bounded). */
    private static Socket connect(int port) throws Exception {
        // Up to 51 attempts 100 ms apart, about five seconds. After that the last ConnectException
        // is thrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A second copy of the app's classes (its own session and database): the other device. */
    private static Class<?> peer() throws Exception {
        ClassLoader parent = BackupSyncTest.class.getClassLoader();
        // The roots are the class-path folders that hold AppSession and SyncPeer.
        URL[] roots = {root(parent, "it/pelnovex/passwordid/AppSession.class"),
                root(parent, "it/pelnovex/passwordid/syncro/SyncPeer.class")};
        ClassLoader second = new URLClassLoader(roots, parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside it.pelnovex come from the parent, so Android and test libraries
                // are shared. The app's own classes are defined again here, which gives the peer
                // its own static state, such as its session.
                if (!name.startsWith("it.pelnovex."))
                    return super.loadClass(name, resolve);
                // The class-loading lock and findLoadedClass keep a class from being defined twice
                // when it is requested again.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        return second.loadClass(SyncPeer.class.getName());
    }

    private static URL root(ClassLoader cl, String resource) throws Exception {
        String u = cl.getResource(resource).toString();
        // Cutting the resource path off the end of its URL leaves the URL of the folder it was
        // found in.
        return new URL(u.substring(0, u.length() - resource.length()));
    }

    private static Object call(Class<?> peer, String name, Object... args) throws Exception {
        // Methods are matched by name only, first match wins, so overloads are not told apart. The
        // null receiver means only static methods can be called.
        for (Method m : peer.getMethods())
            if (m.getName().equals(name))
                return m.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    @Test
    public void syncNowExchangesRecordsBothWaysNewerWins() throws Exception {
        Class<?> peer = peer();
        int port = freePort();
        // Times are rounded down to whole seconds because they travel as text without
        // milliseconds, as the date pattern in a later test shows.
        long now = System.currentTimeMillis() / 1000 * 1000, hourAgo = now - 3600000;
        // The peer's database file sits beside the app's databases and has its own user, password
        // and listening port.
        call(peer, "start", a.getApplicationContext(), new File(a.getDatabasePath("x").getParent(), "peer.db").getPath(),
                "mario@example.com", "segreto1", port);
        try {
            // Three server records: one only on the server, one newer than the client's copy, and
            // one older than it.
            call(peer, "put", "AA00000000000001", "solo sul server", now);
            call(peer, "put", "AA00000000000002", "server nuovo", now);
            call(peer, "put", "AA00000000000003", "server vecchio", hourAgo);
            // both devices last synced with a third one half an hour ago: types changed before that stay
            call(peer, "putSyncro", "TERZO", now - 1800000);
            SyncPeer.putSyncro("TERZO", now - 1800000);
            // The first custom type is newer than the shared sync time and is expected to arrive.
            // The second, from an hour ago, is expected to stay behind.
            call(peer, "putCustomType", "CC00000000000001", now);
            call(peer, "putCustomType", "CC00000000000002", hourAgo);
            FullRecord mine = enter("solo sul client");
            for (String[] r : new String[][]{{"AA00000000000002", "client vecchio", "" + hourAgo}, {"AA00000000000003", "client nuovo", "" + now}}) {
                FullRecord f = record(r[1]);
                f.setUid(r[0]);
                f.setLastUpdate(new Date(Long.parseLong(r[2])));
                // insertRecordKeepingFlags keeps the given lastUpdate, so each conflict is decided
                // by these times.
                assertTrue(db().insertRecordKeepingFlags(f));
            }
            // The remote port is the peer's port.
            syncSettings("127.0.0.1", port, 4445);

            // Two runs: the second checks that a repeated sync still succeeds and leaves the added
            // row alone.
            for (int run = 0; run < 2; run++) {
                assertEquals("SINCRONIZZAZIONE CONCLUSA", syncNow("SINCRONIZZAZIONE CONCLUSA"));
                // another device with the same two users, last synced an hour ago: the next run leaves its row alone
                for (SyncInfo other : db().getAllSyncro()) {
                    // Only on the first run, every row except TERZO is copied as QUARTO with a
                    // time one hour ago.
                    if (run > 0 || other.deviceid2.equals("TERZO")) continue;
                    other.deviceid2 = "QUARTO";
                    other.dateLastSyncro = new Date(hourAgo);
                    assertTrue(db().insertSyncro(other));
                }
            }
            // After the second run, QUARTO's time is still one hour ago.
            assertEquals(hourAgo, db().findSyncroByRemoteUid("QUARTO").dateLastSyncro.getTime());

            // The newer side wins in both directions: a record only on one side reaches the other,
            // and each conflict keeps the more recent text on both devices.
            assertEquals("solo sul server", db().findRecord("AA00000000000001").value1.value);
            assertEquals("server nuovo", db().findRecord("AA00000000000002").value1.value);
            assertEquals("client nuovo", db().findRecord("AA00000000000003").value1.value);
            assertEquals("solo sul client", call(peer, "text", mine.getUid()));
            assertEquals("server nuovo", call(peer, "text", "AA00000000000002"));
            assertEquals("client nuovo", call(peer, "text", "AA00000000000003"));
            // custom types travel as custom types, and the server keeps one sync row per device
            assertNotNull(db().findCustomTypeByUid("CC00000000000001"));
            assertNull(db().findTypeByUid("CC00000000000001"));
            assertNull(db().findCustomTypeByUid("CC00000000000002"));
            // The peer keeps TERZO and one row for this client, so 2.
            assertEquals(2, call(peer, "syncroRows"));
            // and so does the client
            assertEquals(3, db().getAllSyncro().size());
        } finally {
            call(peer, "stop");
        }
    }

    /** Sync now from the sync screen; the outcome line once it reads as expected (bounded). */
    private String syncNow(String expected) throws Exception {
        nav(R.id.nav_Sincronizza);
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sincronizza));
        final TextView esito = a.findViewById(R.id.textViewEsito);
        waitFor(30000, () -> esito.getText().toString().equals(expected));
        return esito.getText().toString();
    }

    /**
     * A link between the sync screen and the peer's server passing the lines each way through a filter;
     * where a filter answers null the server's side goes away: its socket is closed, the screen's ends.
     */
    private static int link(int serverPort, UnaryOperator<String> up, UnaryOperator<String> down) throws Exception {
        // The relay listens on a port the system picks. It relays only the first connection it
        // accepts, then closes the listener.
        ServerSocket listen = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (ServerSocket l = listen) {
                // Each direction runs on its own thread, and the server-to-client copy is a daemon
                // so it never keeps the JVM alive.
                Socket client = l.accept(), server = new Socket("127.0.0.1", serverPort);
                Thread back = new Thread(() -> pass(server, client, down, client, server));
                back.setDaemon(true);
                back.start();
                pass(client, server, up, client, server);
            } catch (java.io.IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return listen.getLocalPort();
    }

    /**
     * Lines are copied one at a time with autoflush. The first line the filter turns into null
     * closes the server socket and shuts down the client's output, so the client reads end of
     * stream. Later lines are dropped because the server socket is closed, and an IOException ends
     * the copy quietly.
     */
    private static void pass(Socket from, Socket to, UnaryOperator<String> filter, Socket client, Socket server) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(from.getInputStream()));
            PrintWriter out = new PrintWriter(to.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; )
                if (!server.isClosed() && (line = filter.apply(line)) != null)
                    out.println(line);
                else if (!server.isClosed()) {
                    server.close();
                    client.shutdownOutput();
                }
        } catch (java.io.IOException e) {
        }
    }

    private void startPeer(Class<?> peer, int port) throws Exception {
        call(peer, "start", a.getApplicationContext(), new File(a.getDatabasePath("x").getParent(), "peer.db").getPath(),
                "mario@example.com", "segreto1", port);
    }

    @Test
    public void syncEndsWithItsErrorWhenTheServerGoesAway() throws Exception {
        Class<?> peer = peer();
        int port = freePort();
        startPeer(peer, port);
        SyncPeer.putSyncro("TERZO", System.currentTimeMillis());
        try {
            // side the server goes away on, line it goes at, outcome shown
            String[][] cuts = {{"down", "endgetsyncro", "ERRORE SINCRONIZZAZIONE LOCAL RECORDS"},
                    {"down", "endgetrecords", "ERRORE SINCRONIZZAZIONE LOCAL RECORDS"},
                    {"up", "endputrecords", "ERRORE SINCRONIZZAZIONE REMOTE RECORDS"},
                    {"down", "endgetcategories", "ERRORE SINCRONIZZAZIONE LOCAL CATEGORIES"},
                    {"up", "putsyncrotime", "ERRORE COMMIT SYNCRO"}};
            for (String[] cut : cuts) {
                // at cuts the link at the first line starting with the marker. The other direction
                // passes every line unchanged.
                UnaryOperator<String> at = l -> l.startsWith(cut[1]) ? null : l, all = UnaryOperator.identity();
                // up filters client-to-server lines and down filters server-to-client lines. Each
                // cut gets a new relay, because a relay serves only one connection.
                syncSettings("127.0.0.1", link(port, cut[0].equals("up") ? at : all, cut[0].equals("down") ? at : all), 4445);
                // The marker is the assertion message, so a failure names the cut.
                assertEquals(cut[1], cut[2], syncNow(cut[2]));
            }
            // no commit was answered: the client keeps no sync row for the peer
            assertEquals(1, db().getAllSyncro().size());
        } finally {
            call(peer, "stop");
        }
    }

    @Test
    public void syncKeepsNewerLocalRowsOverRemoteOnesWithUnreadableLastUpdate() throws Exception {
        Class<?> peer = peer();
        int port = freePort();
        // Rounded down to whole seconds, as in the other sync test.
        long now = System.currentTimeMillis() / 1000 * 1000, hourAgo = now - 3600000;
        startPeer(peer, port);
        try {
            call(peer, "put", "AA00000000000003", "server vecchio", hourAgo);
            call(peer, "putCategory", "CA00000000000001", "server vecchia", hourAgo);
            call(peer, "putType", "TA00000000000001", "server vecchio", hourAgo);
            // The direct SyncPeer calls write to this app's database, so the client holds newer
            // rows under the same uids.
            SyncPeer.put("AA00000000000003", "client nuovo", now);
            SyncPeer.putCategory("CA00000000000001", "client nuova", now);
            SyncPeer.putType("TA00000000000001", "client nuovo", now);
            // the server's rows for them come with an empty lastUpdate cell
            UnaryOperator<String> blank = l -> l.matches("\"(AA00000000000003|CA00000000000001|TA00000000000001)\".*")
                    ? l.replaceAll("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\"", "\"\"") : l;
            syncSettings("127.0.0.1", link(port, UnaryOperator.identity(), blank), 4445);
            assertEquals("SINCRONIZZAZIONE CONCLUSA", syncNow("SINCRONIZZAZIONE CONCLUSA"));
            // With the remote time blank, the local newer record, category and type are all kept.
            assertEquals("client nuovo", db().findRecord("AA00000000000003").value1.value);
            assertEquals("client nuova", db().findCategoryByUid("CA00000000000001").name.value);
            assertEquals("client nuovo", db().findTypeByUid("TA00000000000001").name.value);
        } finally {
            call(peer, "stop");
        }
    }

    @Test
    public void syncSettingsSaveNothingWithEmptyPortAndSearchEndsAfterLeaving() throws Exception {
        // A valid save comes first, so there is a value that must survive.
        syncSettings("127.0.0.1", 4446, 4447);
        ((EditText) a.findViewById(R.id.EditTextLocalPortE)).setText("");
        a.findViewById(R.id.buttonSave).performClick();
        idle();
        // The empty local port is not saved: both the shown field and the stored header still read
        // 4447.
        assertEquals("4447", ((TextView) a.findViewById(R.id.EditTextLocalPort)).getText().toString());
        assertEquals(4447, db().getSyncro().portServer);

        // a search still running when the user goes to another screen ends without its screen
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The search is queued but not run, and the user leaves the screen before it starts.
        a.findViewById(R.id.buttonSearch).performClick();
        nav(R.id.nav_Sincronizza);
        // Exactly one task was queued. Running it afterwards must finish without its screen.
        assertEquals(1, tasks.size());
        tasks.get(0).run();
        idle();
    }
}
