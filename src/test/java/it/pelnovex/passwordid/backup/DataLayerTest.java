/*
 * Exercises the storage layer through the shared session object. Each test logs in as a first run,
 * or closes and reopens. It then calls DataStore methods and checks counts and values against the
 * seeded sample data. The session's database field outlives a single test, so closeSession runs
 * both before and after each test and leaves it null. Some tests go past DataStore with raw SQL on
 * the store's JDBC connection to put the file into an older or damaged state before reopening. The
 * last test checks the DesCipher helper on its own.
 */
package it.pelnovex.passwordid.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.utils.HashUtils;

import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer as the app reaches it: FingerprintSessionManager.openDatabase -> DbMaster over SQLDroid. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String EMAIL = "utente@example.it";
    /**
     * Every test instance gets the same manager from getSessionManager, which is why its database
     * must be reset around each test.
     */
    private final FingerprintSessionManager sm = FingerprintSessionManager.getSessionManager();

    /** The session is static: a database left open by an earlier test is closed first. */
    @Before
    @After
    public void closeSession() {
        // The store is closed before the field is nulled so its connection is released. Clearing
        // appContext as well keeps one test's context from reaching the next.
        if (sm.database != null) sm.database.close();
        sm.database = null;
        FingerprintSessionManager.appContext = null;
    }

    /** First run, as the login dialog does it: password, key from the e-mail, then open. */
    private DataStore firstRun(String password) {
        sm.setPassword(password);
        // On a first run the key is the MD5 digits of the e-mail. reopen passes a different key,
        // and the tests still expect the same data and password back.
        sm.setKey(HashUtils.md5Digits(EMAIL));
        sm.passwordHint = EMAIL;
        return sm.openDatabase();
    }

    /** A later start: the session is closed and opened again with the typed password. */
    private DataStore reopen(String password) {
        // Closing and nulling first makes openDatabase open the file again, as a later start of
        // the app would.
        sm.database.close();
        sm.database = null;
        sm.setPassword(password);
        sm.setKey("utente");
        return sm.openDatabase();
    }

    private void execute(String... sql) throws Exception {
        // Plain JDBC on the store's own connection runs statements that DataStore offers no method
        // for.
        Statement st = sm.database.connection.createStatement();
        for (String s : sql) st.execute(s);
        st.close();
    }

    @Test
    public void firstRunCreatesTablesInfoAndDefaults() {
        DataStore db = firstRun("segreta1");
        assertTrue(db.isOpen());
        // These are the seeded defaults of a new file: schema version 5, 20 types, 10 categories
        // and 6 sample records, with the e-mail kept in the sync header.
        assertEquals(5, db.readHeader().version);
        assertEquals(EMAIL, db.getSyncro().email.value);
        assertEquals(20, db.getAllActiveTypes().size());
        assertEquals(10, db.getAllActiveCategories().size());
        assertEquals(6, db.getTotRecords());
        assertEquals("Bank Accts", db.findTypeByUid("0000000000000001").name.value);
        assertEquals("google", db.getAllFullRecordsExcludingDeleted().get(0).value1.value);
    }

    /** Custom field titles have no screens test: the custom types table is reached here. */
    @Test
    public void customTypesInsertedUpdatedDeleted() {
        DataStore db = firstRun("segreta1");
        // The uid has 16 hex digits, the same length as the built-in ids.
        PasswordEntry custom = PasswordEntry.create("00000000000000CC");
        assertTrue(db.insertCustomType(custom));
        custom.field3 = new EncryptedField("PIN");
        assertTrue(db.updateCustomType(custom));
        assertEquals("PIN", db.findCustomTypeByUid(custom.uid).field3.value);
        assertEquals(1, db.getAllActiveCustomTypes().size());
        assertTrue(db.deleteCustomType(custom));
        assertEquals(0, db.getAllActiveCustomTypes().size());
    }

    /** A new type's id is eight random bytes, two hex digits each, as the built-in ids are long. */
    @Test
    public void newIdsHaveSixteenHexDigits() {
        for (int i = 0; i < 50; i++) {
            // Fifty tries make it likely that a short id would show up, for example a byte below
            // 16 written with a single digit.
            assertEquals(16, new PasswordEntry().uid.length());
        }
    }

    @Test
    public void version4DatabaseUpgradedTo5() throws Exception {
        firstRun("segreta1");
        // Dropping the import/export table and setting version 4 makes a version-4 file. The
        // reopen must upgrade it to 5, recreate the table so the insert and the count work, and
        // keep the password check passing.
        execute("DROP TABLE importexporttable", "UPDATE databaseinfotable SET version = 4");
        DataStore db = reopen("segreta1");
        assertEquals(5, db.readHeader().version);
        ExportInfo info = new ExportInfo();
        info.dateLastImportExport = new Date();
        assertTrue(db.insertImportExport(info));
        assertEquals(1, db.getNumImportExport());
        assertTrue(sm.checkPassword("segreta1"));
    }

    @Test
    public void emptyInfoTableGetsANewDatabase() throws Exception {
        firstRun("segreta1");
        // With the info table empty, the file is treated as new on reopen. The record table is
        // emptied too, so that the count of 6 can only come from the fresh seeding.
        execute("DELETE FROM databaseinfotable", "DELETE FROM recordstable");
        DataStore db = reopen("segreta1");
        assertNotNull(db.getSyncro());
        assertEquals(6, db.getTotRecords());
    }

    @Test
    public void queriesFilterDeletedCategoryTypeAndFlags() {
        DataStore db = firstRun("segreta1");
        FullRecord first = db.getAllFullRecords().get(0);
        String category = first.categoryUid;
        String type = first.typeUid;
        // All six samples share the first record's category, and only one of them has its type. A
        // category uid that no row has gives an empty list.
        assertEquals(6, db.getAllActiveRecordsMini(category, null).size());
        assertEquals(1, db.getAllActiveRecordsMini(category, type).size());
        assertEquals(0, db.getAllActiveRecordsMini("FFFFFFFFFFFFFFF2", null).size());

        first.attachmentName = new EncryptedField("contratto.pdf");
        first.attachmentPasskey = new EncryptedField("chiave");
        assertTrue(db.updateRecord(first));
        // After one view this record leads both the most-viewed and the last-accessed lists. The
        // never-viewed samples are left out of most-viewed, which is why its size is 1.
        assertTrue(db.updateCounterViewRecord(first));
        List<FieldGroup> mostViewed = db.getMostViewedRecordsMini(10);
        assertEquals(1, mostViewed.size());
        assertEquals(first.getUid(), mostViewed.get(0).getKey());
        assertEquals(first.getUid(), db.getLastAccessedRecordsMini(10).get(0).getKey());
        FullRecord read = null;
        // The record is searched by uid, so the check does not depend on list order.
        for (FullRecord r : db.getAllFullRecords()) if (r.getUid().equals(first.getUid())) read = r;
        assertEquals("contratto.pdf", read.attachmentName.value);
        assertEquals("chiave", read.attachmentPasskey.value);

        // only rows stamped up to 'last' lose their new/edited flags
        assertTrue(db.purgeAllNewEditedRecords(first.getLastUpdate().getTime() - 60000));
        // A cutoff one minute before the record's lastUpdate leaves its edited flag in place. A
        // cutoff of now clears it.
        assertTrue(db.findRecord(first.getUid()).isEdited());
        assertTrue(db.purgeAllNewEditedRecords(System.currentTimeMillis()));
        assertFalse(db.findRecord(first.getUid()).isEdited());

        // Deleting marks the row rather than removing it. It still counts in getAllFullRecords
        // (6), but not in the active, excluding-deleted and ciphered lists or in the total (5).
        assertTrue(db.deleteRecord(first));
        assertEquals(5, db.getAllActiveRecordsMini(category, null).size());
        assertEquals(5, db.getAllFullRecordsExcludingDeleted().size());
        assertEquals(6, db.getAllFullRecords().size());
        assertEquals(5, db.getAllFullRecordsCiphered().size());
        assertEquals(5, db.getTotRecords());
        // a deleted category is no longer found as active (the record editor falls back to Unfiled)
        assertTrue(db.deleteCategory(db.findCategoryByUid(category)));
        assertNull(db.findActiveCategoryByUid(category));
    }

    @Test
    public void desCipherRoundTripOverBase64() {
        // 1, 8 and 46 bytes: 8, 16 and 48 ciphered bytes, that is Base64 with one pad, two pads and none
        for (String plain : new String[]{"x", "otto car", "password con àccenti e più di otto caratteri"}) {
            // A wrong key is expected to give back different text, not to throw.
            assertEquals(plain, DesCipher.decrypt(DesCipher.encrypt(plain, "segreta1"), "segreta1"));
            assertEquals(plain, DesCipher.decryptDefault(DesCipher.encryptDefault(plain)));
            assertFalse(plain.equals(DesCipher.decrypt(DesCipher.encrypt(plain, "segreta1"), "sbagliata")));
        }
        String cipher = DesCipher.encrypt("x", "segreta1");
        // Inserting a newline and a space inside the Base64 text must not change the decrypted
        // result.
        String broken = cipher.substring(0, 5) + "\n " + cipher.substring(5);
        assertEquals("x", DesCipher.decrypt(broken, "segreta1"));
    }
}
