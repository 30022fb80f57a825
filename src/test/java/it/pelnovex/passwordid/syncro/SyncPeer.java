package it.pelnovex.passwordid.syncro;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.DbMaster;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;
import it.pelnovex.passwordid.service.IntentSyncroService;
import it.pelnovex.passwordid.service.SyncroResultReceiver;
import it.pelnovex.passwordid.utils.HashUtils;

import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The other device of BackupSyncTest: BackupSyncTest loads this class, and with it a second copy of
 * the app's classes (own session, own database file), so it runs as a second app instance would.
 */
public final class SyncPeer {

    static ServiceController<IntentSyncroService> server;

    private static DataStore db() {
        return FingerprintSessionManager.getSessionManager().database;
    }

    /** Creates the peer's database for the same user and starts its sync server as MainActivity.startServer does. */
    public static void start(Context ctx, String dbPath, String email, String password, int port) {
        FingerprintSessionManager.appContext = ctx;
        FingerprintSessionManager sm = FingerprintSessionManager.getSessionManager();
        sm.setKey(HashUtils.md5Digits(email));
        sm.passwordHint = email;
        sm.setPassword(password);
        sm.database = new DbMaster(dbPath);
        sm.database.open();
        sm.createDatabase();
        BackupHeader h = db().getSyncro();
        Intent it = new Intent(ctx, IntentSyncroService.class);
        it.putExtra("user", h.userId);
        it.putExtra("password", h.password.value);
        it.putExtra("port", port);
        it.putExtra("receiver", new SyncroResultReceiver(new Handler(Looper.getMainLooper())));
        it.putExtra("timeoutComunicazione", 10000);
        server = Robolectric.buildService(IntentSyncroService.class, it).create().startCommand(0, 1);
    }

    public static void stop() {
        server.destroy();
    }

    /** Adds a record with the given uid, text and last update. */
    public static void put(String uid, String text, long lastUpdate) {
        FullRecord r = db().getAllFullRecords().get(0).copyWithCustomType("");
        r.setUid(uid);
        r.value1 = new EncryptedField(text);
        r.setLastUpdate(new Date(lastUpdate));
        db().insertRecordKeepingFlags(r);
    }

    public static String text(String uid) {
        FullRecord r = db().findRecord(uid);
        return r == null ? null : r.value1.value;
    }

    public static void putCustomType(String uid, long lastUpdate) {
        PasswordEntry t = db().getAllActiveTypes().get(0);
        t.uid = uid;
        t.setLastUpdate(new Date(lastUpdate));
        db().insertCustomTypeKeepingFlags(t);
    }

    public static void putCategory(String uid, String name, long lastUpdate) {
        PasswordRecord c = new PasswordRecord();
        c.uid = uid;
        c.name = new EncryptedField(name);
        c.setLastUpdate(new Date(lastUpdate));
        db().insertCategoryKeepingFlags(c);
    }

    public static void putType(String uid, String name, long lastUpdate) {
        PasswordEntry t = db().getAllActiveTypes().get(0);
        t.uid = uid;
        t.name = new EncryptedField(name);
        t.setLastUpdate(new Date(lastUpdate));
        db().insertTypeKeepingFlags(t);
    }

    /** Records a past sync with a third device (used on both sides). */
    public static void putSyncro(String device, long when) {
        SyncInfo s = new SyncInfo();
        s.version = db().getSyncro().version;
        s.dateLastSyncro = new Date(when);
        s.username1 = "io";
        s.deviceid1 = "IO";
        s.username2 = "terzo";
        s.deviceid2 = device;
        s.portClient = 4445;
        s.hostClient = "127.0.0.1";
        db().insertSyncro(s);
    }

    public static int syncroRows() {
        return db().getAllSyncro().size();
    }
}
