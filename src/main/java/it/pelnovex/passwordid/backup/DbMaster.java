/*
 * Keeps encrypted records, categories, standard and custom types, one database-info row, sync rows
 * and import/export rows in SQLite tables behind one JDBC connection, which open() sets and every
 * other method shares. Writers encrypt text fields through EncryptedField or DesCipher before
 * binding them. The row readers decrypt them, while the Raw readers return the stored cipher text
 * untouched. Deletion is soft: the text flags deleted, new and edited, plus a lastUpdate in
 * milliseconds, mark each change, and the purge methods later remove rows or clear flags up to a
 * cutoff. Re-keying runs createTmp, copyInfoToTmp, the four copy methods with the new password,
 * replaceTablesWithTmp, then dropTmp.
 */
package it.pelnovex.passwordid.backup;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.crypto.DesCipher;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every method runs its SQL directly on the shared connection and catches SQLException. It logs
 * the error through LogFacade and answers with false, null, 0 or the list built so far instead of
 * rethrowing, so callers must check return values. Write methods return false without touching the
 * database when no connection is held. Read methods call connection directly, so open() must have
 * succeeded first.
 */
public final class DbMaster implements DataStore {
    /**
     * Null until open() succeeds, and null again after a successful close(); isOpen() reports
     * exactly this state. Being public, outside code can also read or replace it.
     */
    public Connection connection = null;
    /**
     * Used twice by open(): as a file path whose parent directories are created, and appended to
     * urlPrefix to form the JDBC URL. It is empty by default, in which case the URL is just
     * urlPrefix.
     */
    String databasePath = "";
    /**
     * Written by every open() call, so its initial true is always overwritten. It becomes false
     * once the configured driver class is loaded and registered, and true when that step throws
     * and the org.sqlite.JDBC class is tried instead.
     */
    protected boolean fallbackDriver = true;
    /**
     * Driver class that open() loads and registers with DriverManager before falling back to
     * org.sqlite.JDBC.
     */
    protected String driverClassName = "org.sqldroid.SQLDroidDriver";
    /**
     * Joined with databasePath for DriverManager.getConnection on both driver branches; for a path
     * /tmp/v.db the URL becomes jdbc:sqlite:/tmp/v.db.
     */
    protected String urlPrefix = "jdbc:sqlite:";

    public DbMaster() {
    }

    /**
     * Only records the path; no file or connection is touched until open().
     */
    public DbMaster(String path) {
        databasePath = path;
    }

    /**
     * Binds value as text through String.valueOf, or as a typed SQL NULL when value is null. A
     * missing user id or device id is therefore stored as NULL rather than as the four-letter text
     * String.valueOf gives for null. Non-string objects are stored through their toString form.
     */
    private static void setNullableString(PreparedStatement st, int index, Object value) throws SQLException {
        if (value != null) {
            st.setString(index, String.valueOf(value));
        } else {
            st.setNull(index, Types.VARCHAR);
        }
    }

    /**
     * Runs the query from RecordQuery.buildRecordQuery with true, the same argument
     * loadAllFullRecords(false) passes. Each row is mapped with readRecordRaw, so values, notes
     * and names stay as stored cipher text. On SQLException the rows read before the failure are
     * still returned.
     */
    private List<FullRecord> loadAllFullRecordsCiphered() {
        String query = RecordQuery.buildRecordQuery(true);
        List<FullRecord> records = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                // readRecordRaw answers null when a column read fails, and that null is added, so
                // callers may meet null entries.
                records.add(readRecordRaw(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::_getAllFullRecordsCiphered " + ex.getMessage());
        }
        return records;
    }

    /**
     * Reads every category, deleted ones included, with names decrypted; copyCategoriesToTmp uses
     * this list to re-encrypt all rows under a new password. Unlike getAllActiveCategories, the
     * list is not sorted and keeps the order the query returns.
     */
    private List<PasswordRecord> loadAllCategories() {
        List<PasswordRecord> categories = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from categoriestable");
            while (rs.next()) {
                categories.add(readCategory(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllCategories " + ex.getMessage());
        }
        return categories;
    }

    /**
     * Reads every record row, deleted ones included, and decrypts all ciphered columns through
     * readRecord; copyRecordsToTmp walks this list to re-encrypt each record. Category and type
     * names stay unset, because the plain select returns only the table's own columns.
     */
    private List<FullRecord> loadAllRecords() {
        List<FullRecord> records = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from recordstable");
            while (rs.next()) {
                FullRecord record = readRecord(rs);
                records.add(record);
                new StringBuilder("DbMaster::getAllRecords ").append(record != null ? record.toString() : null);
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllRecords " + ex.getMessage());
        }
        return records;
    }

    /**
     * Maps one databaseinfotable row into a BackupHeader. email and password go through
     * EncryptedField.decrypt, while a1 to a4 go through decryptDefault. This mirrors insertInfo,
     * which writes the first two with EncryptedField.encrypt and the four stamps with
     * DesCipher.encryptDefault. Any SQLException makes the whole result null rather than a
     * half-filled header.
     */
    private static BackupHeader readDatabaseInfoRow(ResultSet rs) {
        BackupHeader info = new BackupHeader();
        try {
            info.databaseName = rs.getString("databasename");
            info.version = rs.getInt("version");
            EncryptedField email = new EncryptedField();
            email.decrypt(rs.getString("email"));
            info.email = email;
            EncryptedField password = new EncryptedField();
            password.decrypt(rs.getString("password"));
            info.password = password;
            info.dateCreated = rs.getTimestamp("datecreated");
            info.username = rs.getString("username");
            info.userId = rs.getString("userid");
            info.deviceId = rs.getString("deviceid");
            // Ports are read with getInt, which by JDBC rules returns 0 for a NULL column.
            info.portServer = rs.getInt("portServer");
            info.portClient = rs.getInt("portClient");
            info.hostClient = rs.getString("hostClient");
            EncryptedField newStamp = new EncryptedField();
            newStamp.decryptDefault(rs.getString("a1"));
            info.newStamp = newStamp;
            EncryptedField editedStamp = new EncryptedField();
            editedStamp.decryptDefault(rs.getString("a2"));
            info.editedStamp = editedStamp;
            EncryptedField deletedStamp = new EncryptedField();
            deletedStamp.decryptDefault(rs.getString("a3"));
            info.deletedStamp = deletedStamp;
            EncryptedField lastUpdateStamp = new EncryptedField();
            lastUpdateStamp.decryptDefault(rs.getString("a4"));
            info.lastUpdateStamp = lastUpdateStamp;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getInfo " + er.getMessage());
            info = null;
        }
        return info;
    }

    /**
     * Turns one label-and-count row from the two count queries into display text. Column 1 is the
     * name and column 2 the count, and every name other than the two fixed labels is decrypted
     * first. A count of zero leaves the bare name, so a type with no records shows as just its
     * name. On SQLException an empty string is returned, and the caller still adds it to its list.
     */
    private static String readTypeCountLabel(String unfiledLabel, String allLabel, ResultSet rs) {
        try {
            String label = rs.getString(1);
            int count = rs.getInt(2);
            // the two fixed labels are plain text, every other name is stored ciphered
            if (label.compareTo(unfiledLabel) != 0 && label.compareTo(allLabel) != 0) {
                EncryptedField field = new EncryptedField();
                field.decrypt(label);
                label = field.value;
            }
            // Example: name Web with count 3 becomes Web (3). Because of this suffix, the
            // comparators in the count methods match the fixed labels with startsWith rather than
            // equality.
            if (count > 0) {
                label = label + " (" + count + ")";
            }
            return label;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getTypeCount " + er.getMessage());
            return "";
        }
    }

    /**
     * includeDeleted is inverted before it is passed to RecordQuery.buildRecordQuery, so
     * getAllFullRecords passes false there and getAllFullRecordsExcludingDeleted passes true. Rows
     * are mapped with readFullRecord, which decrypts the values and also reads the category and
     * type names from columns 27 and 28 of that query.
     */
    private List<FullRecord> loadAllFullRecords(boolean includeDeleted) {
        String query = RecordQuery.buildRecordQuery(!includeDeleted);
        List<FullRecord> records = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                records.add(readFullRecord(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllFullRecords " + ex.getMessage());
        }
        return records;
    }

    // keepFlags: when false the row is stamped now and marked as edited
    private boolean updateCategoryRow(PasswordRecord category, boolean keepFlags) {
        // Returns true only when exactly one row had the given uid; zero or several matches are
        // logged and reported as false. The name is written encrypted, the three flags as the text
        // String.valueOf gives for a boolean, and lastUpdate as epoch milliseconds.
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE categoriestable SET name = ?,  edited = ?"
                        + ", deleted = ?, new = ?, lastUpdate = ? WHERE uid = ?");
                // The caller's object is changed before the statement runs, so it keeps the new
                // timestamp and the edited flag even when the update later fails. The new and
                // deleted flags are left as the object holds them.
                if (!keepFlags) {
                    category.setLastUpdate(Calendar.getInstance().getTime());
                    category.setEdited(true);
                }
                st.setString(1, String.valueOf(category.name.encrypt()));
                st.setString(2, String.valueOf(category.isEdited()));
                st.setString(3, String.valueOf(category.isDeleted()));
                st.setString(4, String.valueOf(category.isNew()));
                // getLastUpdate() must be non-null. With keepFlags true the value comes from the
                // caller, for example from a category read by readCategory.
                st.setLong(5, category.getLastUpdate().getTime());
                st.setString(6, String.valueOf(category.uid));
                st.execute();
                int updated = st.getUpdateCount();
                st.close();
                if (updated != 1) {
                    LogFacade.errorDefault("DbMaster::updateCategory updated " + updated + " record");
                } else {
                    ok = true;
                }
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateCategory " + ex.getMessage());
            }
        }
        return ok;
    }

    // keepFlags: when false the row is stamped now and marked as new
    private boolean insertRecordRow(FullRecord record, boolean keepFlags) {
        // Inserts one recordstable row, binding all 26 columns by position in the order of the
        // column list. uid is the primary key and duid is declared UNIQUE, so a duplicate of
        // either raises SQLException, which is logged and reported as false.
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("INSERT INTO recordstable ( uid,duid,lastaccess,categoryuid,typeuid,value1,value2,value3,value4,value5,value6,value7,value8,value9,value10,notes,hascustomfield,customtypeuid,flags,attachmentname,attachmentnamepasskey,viewcounter,deleted,new,edited,lastUpdate )  VALUES ("
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                if (!keepFlags) {
                    // With keepFlags false, value10 is overwritten by the current time as
                    // yyyy-MM-dd HH:mm:ss text, lastUpdate is set to now, and the record is marked
                    // new, not edited and not deleted. These changes stay on the caller's object.
                    String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY)
                            .format(Calendar.getInstance().getTime());
                    record.value10 = new EncryptedField(stringDate);
                    record.setLastUpdate(Calendar.getInstance().getTime());
                    record.setNew(true);
                    record.setEdited(false);
                    record.setDeleted(false);
                }
                st.setString(1, String.valueOf(record.getUid()));
                st.setLong(2, record.getDuid());
                // palmUid is stored in the lastaccess column, and readRecord puts it back from
                // there; updateCounterViewRecord later overwrites this column with the current
                // time in milliseconds.
                st.setLong(3, record.palmUid);
                st.setString(4, String.valueOf(record.categoryUid));
                st.setString(5, String.valueOf(record.typeUid));
                // Values map to consecutive parameters: i = 0 binds parameter 6, the value1
                // column, and i = 9 binds parameter 15, the value10 column, each as the text
                // getEncryptedValue returns.
                for (int i = 0; i < 10; i++) {
                    st.setString(6 + i, String.valueOf(record.getEncryptedValue(i)));
                }
                st.setString(16, String.valueOf(record.note.encrypt()));
                st.setString(17, String.valueOf(record.hasCustomField));
                st.setString(18, String.valueOf(record.customTypeUid));
                st.setLong(19, record.flags);
                st.setString(20, String.valueOf(record.attachmentName.encrypt()));
                st.setString(21, String.valueOf(record.attachmentPasskey.encrypt()));
                st.setLong(22, record.viewCounter);
                st.setString(23, String.valueOf(record.isDeleted()));
                st.setString(24, String.valueOf(record.isNew()));
                st.setString(25, String.valueOf(record.isEdited()));
                // lastUpdate must be non-null here: with keepFlags false it was just stamped,
                // otherwise the caller supplies it. Only SQLException is caught, so a
                // NullPointerException from a null date leaves this method.
                st.setLong(26, record.getLastUpdate().getTime());
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::insertRecord " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Soft-deletes one standard or custom type: deleted becomes 'true' and lastUpdate the current
     * milliseconds, written into the SQL text as a number, while the uid is bound. Success only
     * means the statement ran; the matched row count is not read, so an unknown uid also returns
     * true.
     */
    private boolean deleteTypeRow(PasswordEntry type, boolean isCustom) {
        boolean ok = false;
        if (connection != null) {
            String query = isCustom
                    ? "UPDATE customtypestable SET deleted ='true', lastUpdate ="
                    + Calendar.getInstance().getTime().getTime() + " "
                    : "UPDATE typestable SET deleted ='true', lastUpdate =" + Calendar.getInstance().getTime().getTime()
                    + " ";
            try {
                PreparedStatement st = connection.prepareStatement(query + "WHERE uid = ?");
                st.setString(1, String.valueOf(type.uid));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteType " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Shared by insertType, insertCustomType and their KeepingFlags forms. isCustom picks
     * customtypestable or typestable, and both tables have the same 18 columns. With keepFlags
     * false the type is stamped now and marked new, not edited and not deleted, and the caller's
     * object keeps these changes.
     */
    private boolean insertTypeRow(PasswordEntry type, boolean isCustom, boolean keepFlags) {
        boolean ok = false;
        if (connection != null) {
            try {
                String query = (isCustom ? "INSERT INTO customtypestable ( " : "INSERT INTO typestable ( ")
                        + "uid,name,iconid,mask,field1,field2,field3,field4,field5,field6,field7,field8,field9,field10,deleted,new,edited,lastUpdate )  VALUES (";
                PreparedStatement st = connection.prepareStatement(query
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                if (!keepFlags) {
                    type.setLastUpdate(Calendar.getInstance().getTime());
                    type.setNew(true);
                    type.setEdited(false);
                    type.setDeleted(false);
                }
                st.setString(1, String.valueOf(type.uid));
                st.setString(2, String.valueOf(type.name.encrypt()));
                st.setLong(3, type.iconId);
                st.setLong(4, type.mask);
                for (int i = 0; i < 10; i++) {
                    // i = 0 binds parameter 5, the field1 column, and i = 9 binds parameter 14,
                    // the field10 column, each as the text getFieldText returns.
                    st.setString(5 + i, String.valueOf(type.getFieldText(i)));
                }
                st.setString(15, String.valueOf(type.isDeleted()));
                st.setString(16, String.valueOf(type.isNew()));
                st.setString(17, String.valueOf(type.isEdited()));
                st.setLong(18, type.getLastUpdate().getTime());
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::_insertType " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Writes every standard or custom type, deleted ones included, into the matching tmp table,
     * ciphered with the given password; flags and lastUpdate are copied unchanged. createTmp must
     * have run first so the tmp table exists. The first failing row stops the copy and returns
     * false, leaving earlier rows in the tmp table. With no connection, false is returned at once.
     */
    private boolean copyTypesToTmp(boolean isTypeCustom, String password) {
        if (connection != null) {
            // loadTypes hands over names and fields already decrypted by readType.
            // encrypt(password) and getFieldText(i, password) then cipher them with the supplied
            // password.
            for (PasswordEntry type : loadTypes(isTypeCustom)) {
                try {
                    String queryTmp = (isTypeCustom ? "INSERT INTO customtypestabletmp ( " : "INSERT INTO typestabletmp ( ")
                            + "uid,name,iconid,mask,field1,field2,field3,field4,field5,field6,field7,field8,field9,field10,deleted,new,edited,lastUpdate )  VALUES (";
                    PreparedStatement st = connection.prepareStatement(queryTmp
                            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    st.setString(1, String.valueOf(type.uid));
                    st.setString(2, String.valueOf(type.name.encrypt(password)));
                    st.setLong(3, type.iconId);
                    st.setLong(4, type.mask);
                    for (int i = 0; i < 10; i++) {
                        st.setString(5 + i, String.valueOf(type.getFieldText(i, password)));
                    }
                    st.setString(15, String.valueOf(type.isDeleted()));
                    st.setString(16, String.valueOf(type.isNew()));
                    st.setString(17, String.valueOf(type.isEdited()));
                    st.setLong(18, type.getLastUpdate().getTime());
                    st.execute();
                    st.close();
                } catch (SQLException ex) {
                    LogFacade.errorDefault("DbMaster::copyRecords2Tmp " + ex.getMessage());
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads only the four stamp columns a1 to a4, each through decryptDefault, and leaves every
     * other BackupHeader field at its default. updateInAppInfo writes the same columns in the
     * matching way. Returns null on SQLException.
     */
    private static BackupHeader readInAppInfoRow(ResultSet rs) {
        BackupHeader info = new BackupHeader();
        try {
            EncryptedField newStamp = new EncryptedField();
            newStamp.decryptDefault(rs.getString("a1"));
            info.newStamp = newStamp;
            EncryptedField editedStamp = new EncryptedField();
            editedStamp.decryptDefault(rs.getString("a2"));
            info.editedStamp = editedStamp;
            EncryptedField deletedStamp = new EncryptedField();
            deletedStamp.decryptDefault(rs.getString("a3"));
            info.deletedStamp = deletedStamp;
            EncryptedField lastUpdateStamp = new EncryptedField();
            lastUpdateStamp.decryptDefault(rs.getString("a4"));
            info.lastUpdateStamp = lastUpdateStamp;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getInAppInfo " + er.getMessage());
            info = null;
        }
        return info;
    }

    /**
     * Each filter has three states. Null means no filter; an empty string keeps only records whose
     * category or type join found no active row, shown as Unfiled; any other text must equal the
     * record's categoryuid or typeuid. Example: categoryUid c1 and typeUid empty adds
     * a.categoryuid = ? with c1 as the only parameter, then the type = 'Unfiled' test.
     */
    private List<FieldGroup> queryActiveRecordsMini(String categoryUid, String typeUid) {
        boolean hasCategory = categoryUid != null && categoryUid.length() > 0;
        boolean hasType = typeUid != null && typeUid.length() > 0;
        boolean hasUnfiledCategory = categoryUid != null && categoryUid.length() == 0;
        boolean hasUnfiledType = typeUid != null && typeUid.length() == 0;
        // In the inner query, the left joins keep records whose category or type is missing or
        // deleted, and the CASE expressions then yield Unfiled for the names. iconid and mask come
        // from the active custom type first, then from the active standard type, else 0.
        String query = new StringBuilder()
                .append("select  a.uid ,a.value1 , a.value2 ,a.value3 , CASE WHEN (b.name not null) THEN  b.name ELSE 'Unfiled' END as category, CASE WHEN (c.name not null) THEN  c.name ELSE 'Unfiled' END as type, CASE WHEN (ct1.iconid not null) THEN  ct1.iconid ELSE CASE WHEN (c.iconid not null) THEN c.iconid ELSE 0 END END AS iconid, CASE WHEN (ct1.mask not null) THEN  ct1.mask ELSE CASE WHEN (c.mask not null) THEN c.mask ELSE 0 END END as mask from recordstable as a left join typestable as c ON ( a.typeuid = c.uid AND c.deleted = 'false' ) left join customtypestable as ct1 ON ( a.customtypeuid = ct1.uid AND ct1.deleted = 'false' ) left join  categoriestable as b ON ( a.categoryuid = b.uid AND b.deleted = 'false'  ) ")
                .append(" WHERE a.deleted = 'false' ").toString();
        // Placeholders are collected in the same order as their text is appended, so params.get(0)
        // binds the first question mark. Each appended piece relies on the text before it ending
        // with a space.
        List<String> params = new ArrayList<>();
        if (hasCategory) {
            query += " AND a.categoryuid = ? ";
            params.add(categoryUid);
        }
        if (hasType) {
            query += "AND" + " a.typeuid = ? ";
            params.add(typeUid);
        }
        if (hasUnfiledCategory) {
            query += "AND" + " category = 'Unfiled'";
        }
        if (hasUnfiledType) {
            query += "AND" + " type = 'Unfiled'";
        }
        // The outer select keeps exactly uid, value1, value2, value3, iconid and mask in that
        // order, because readRecordMini reads these six columns by position.
        query = "SELECT uid, value1, value2, value3 , iconid, mask FROM (" + query + ") ";
        List<FieldGroup> records = new ArrayList<>();
        try {
            PreparedStatement st = connection.prepareStatement(query);
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                // The three values still hold cipher text here; readRecordMini decrypts them, and
                // a null it returns is added as is.
                records.add(readRecordMini(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::_getAllFullActiveRecordsMini " + er.getMessage());
        }
        return records;
    }

    /**
     * Reads every row of the standard or custom type table, deleted rows included, decrypted
     * through readType; copyTypesToTmp relies on this full set.
     */
    private List<PasswordEntry> loadTypes(boolean isCustom) {
        List<PasswordEntry> types = new ArrayList<>();
        String query = isCustom ? "select * from customtypestable" : "select * from typestable";
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                types.add(readType(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return types;
    }

    // keepFlags: when false the row is stamped now and marked as new
    private boolean insertCategoryRow(PasswordRecord category, boolean keepFlags) {
        // Inserts one category with its uid, encrypted name, the three flags as text and
        // lastUpdate in milliseconds. A repeated uid breaks the primary key and ends in a logged
        // SQLException and false.
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("INSERT INTO categoriestable( uid,name,deleted,new,edited,lastUpdate)  VALUES (?, ?, ?, ?, ?, ?) ");
                // With keepFlags false, the category becomes new, not edited and not deleted,
                // stamped now, and the caller's object keeps these values.
                if (!keepFlags) {
                    category.setLastUpdate(Calendar.getInstance().getTime());
                    category.setNew(true);
                    category.setEdited(false);
                    category.setDeleted(false);
                }
                st.setString(1, String.valueOf(category.uid));
                st.setString(2, String.valueOf(category.name.encrypt()));
                st.setString(3, String.valueOf(category.isDeleted()));
                st.setString(4, String.valueOf(category.isNew()));
                st.setString(5, String.valueOf(category.isEdited()));
                st.setLong(6, category.getLastUpdate().getTime());
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::insertCategory " + ex.getMessage());
            }
        }
        return ok;
    }

    // keepFlags: when false the row is stamped now and marked as edited
    private boolean updateRecordRow(FullRecord record, boolean keepFlags) {
        // Rewrites every column of the row with the given uid from the record, encrypting each
        // value, the note and both attachment fields. Only an update count of exactly one counts
        // as success; zero or several matched rows return false.
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE recordstable SET edited = ?, new = ?"
                        + ", deleted  = ?, lastUpdate = ?, duid = ?, lastaccess = ?, categoryuid = ?, typeuid = ?"
                        + ", value1 = ?, value2 = ?, value3 = ?, value4 = ?, value5 = ?, value6 = ?, value7 = ?"
                        + ", value8 = ?, value9 = ?, value10 = ?, notes = ?, hascustomfield = ?, customtypeuid = ?"
                        + ", flags = ?, attachmentname = ?, attachmentnamepasskey = ?, viewcounter = ?  WHERE uid = ?");
                if (!keepFlags) {
                    // With keepFlags false, value10 is replaced by the current time as yyyy-MM-dd
                    // HH:mm:ss text, lastUpdate is set to now and edited is set. new and deleted
                    // stay as the record holds them.
                    String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    record.value10 = new EncryptedField(stringDate);
                    record.setLastUpdate(Calendar.getInstance().getTime());
                    record.setEdited(true);
                }
                // The bind order follows the SET list, not the insert column order. The flags come
                // first, then the timestamp, duid, palmUid for lastaccess, the two uids, values 1
                // to 10, notes and the other columns, and uid last at parameter 26 for the WHERE
                // clause.
                st.setString(1, String.valueOf(record.isEdited()));
                st.setString(2, String.valueOf(record.isNew()));
                st.setString(3, String.valueOf(record.isDeleted()));
                st.setLong(4, record.getLastUpdate().getTime());
                st.setLong(5, record.getDuid());
                st.setLong(6, record.palmUid);
                st.setString(7, String.valueOf(record.categoryUid));
                st.setString(8, String.valueOf(record.typeUid));
                st.setString(9, String.valueOf(record.value1.encrypt()));
                st.setString(10, String.valueOf(record.value2.encrypt()));
                st.setString(11, String.valueOf(record.value3.encrypt()));
                st.setString(12, String.valueOf(record.value4.encrypt()));
                st.setString(13, String.valueOf(record.value5.encrypt()));
                st.setString(14, String.valueOf(record.value6.encrypt()));
                st.setString(15, String.valueOf(record.value7.encrypt()));
                st.setString(16, String.valueOf(record.value8.encrypt()));
                st.setString(17, String.valueOf(record.value9.encrypt()));
                st.setString(18, String.valueOf(record.value10.encrypt()));
                st.setString(19, String.valueOf(record.note.encrypt()));
                st.setString(20, String.valueOf(record.hasCustomField));
                st.setString(21, String.valueOf(record.customTypeUid));
                st.setLong(22, record.flags);
                st.setString(23, String.valueOf(record.attachmentName.encrypt()));
                st.setString(24, String.valueOf(record.attachmentPasskey.encrypt()));
                st.setLong(25, record.viewCounter);
                st.setString(26, String.valueOf(record.getUid()));
                st.execute();
                int updated = st.getUpdateCount();
                if (updated != 1) {
                    st.close();
                    new StringBuilder("DbMaster::updateRecord updated ").append(updated).append(" record");
                } else {
                    st.close();
                    ok = true;
                }
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updareRecord " + ex.getMessage());
            }
        }
        return ok;
    }

    // keepFlags: when false the row is stamped now and marked as edited
    private boolean updateTypeRow(PasswordEntry type, boolean isCustom, boolean keepFlags) {
        // Rewrites one standard or custom type row by uid. The fields are bound through
        // field1.encrypt() to field10.encrypt() directly, whereas insertTypeRow goes through
        // getFieldText. Exactly one updated row gives true; any other count is logged and gives
        // false.
        boolean ok = false;
        if (connection != null) {
            try {
                String query = isCustom ? "UPDATE customtypestable SET " : "UPDATE typestable SET ";
                PreparedStatement st = connection.prepareStatement(query + "edited = ?, deleted = ?, new = ?"
                        + ", lastUpdate = ?, name = ?, iconid = ?, mask = ?, field1 = ?, field2 = ?, field3 = ?"
                        + ", field4 = ?, field5 = ?, field6 = ?, field7 = ?, field8 = ?, field9 = ?, field10 = ?"
                        + "  WHERE uid = ?");
                // keepFlags false stamps now and sets edited; new and deleted are left as the
                // object holds them.
                if (!keepFlags) {
                    type.setLastUpdate(Calendar.getInstance().getTime());
                    type.setEdited(true);
                }
                st.setString(1, String.valueOf(type.isEdited()));
                st.setString(2, String.valueOf(type.isDeleted()));
                st.setString(3, String.valueOf(type.isNew()));
                st.setLong(4, type.getLastUpdate().getTime());
                st.setString(5, String.valueOf(type.name.encrypt()));
                st.setLong(6, type.iconId);
                st.setLong(7, type.mask);
                st.setString(8, String.valueOf(type.field1.encrypt()));
                st.setString(9, String.valueOf(type.field2.encrypt()));
                st.setString(10, String.valueOf(type.field3.encrypt()));
                st.setString(11, String.valueOf(type.field4.encrypt()));
                st.setString(12, String.valueOf(type.field5.encrypt()));
                st.setString(13, String.valueOf(type.field6.encrypt()));
                st.setString(14, String.valueOf(type.field7.encrypt()));
                st.setString(15, String.valueOf(type.field8.encrypt()));
                st.setString(16, String.valueOf(type.field9.encrypt()));
                st.setString(17, String.valueOf(type.field10.encrypt()));
                st.setString(18, String.valueOf(type.uid));
                st.execute();
                int updated = st.getUpdateCount();
                st.close();
                if (updated != 1) {
                    LogFacade.errorDefault("DbMaster::_updateType updated " + updated + " record");
                } else {
                    ok = true;
                }
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateType " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Maps one syncrotable row; a SQLException makes the whole result null.
     */
    private static SyncInfo readSyncro(ResultSet rs) {
        SyncInfo syncro = new SyncInfo();
        try {
            syncro.version = rs.getInt("version");
            syncro.dateLastSyncro = rs.getTimestamp("dateLastSyncro");
            syncro.username1 = rs.getString("username1");
            syncro.deviceid1 = rs.getString("deviceid1");
            syncro.username2 = rs.getString("username2");
            syncro.deviceid2 = rs.getString("deviceid2");
            syncro.portClient = rs.getInt("portClient");
            syncro.hostClient = rs.getString("hostClient");
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getSyncro " + er.getMessage());
            syncro = null;
        }
        return syncro;
    }

    /**
     * Decrypts every ciphered column of a recordstable row into a FullRecord. Category and type
     * names stay unset, because this row shape has only the table's 26 columns. A text flag counts
     * as true when it equals true in any letter case. Returns null when any column read fails.
     */
    private static FullRecord readRecord(ResultSet rs) {
        FullRecord record = new FullRecord();
        try {
            record.setUid(rs.getString("uid"));
            record.setDuid(rs.getLong("duid"));
            record.palmUid = rs.getLong("lastaccess");
            record.categoryUid = rs.getString("categoryuid");
            record.typeUid = rs.getString("typeuid");
            EncryptedField field1 = new EncryptedField();
            field1.decrypt(rs.getString("value1"));
            record.value1 = field1;
            EncryptedField field2 = new EncryptedField();
            field2.decrypt(rs.getString("value2"));
            record.value2 = field2;
            EncryptedField field3 = new EncryptedField();
            field3.decrypt(rs.getString("value3"));
            record.value3 = field3;
            EncryptedField field4 = new EncryptedField();
            field4.decrypt(rs.getString("value4"));
            record.value4 = field4;
            EncryptedField field5 = new EncryptedField();
            field5.decrypt(rs.getString("value5"));
            record.value5 = field5;
            EncryptedField field6 = new EncryptedField();
            field6.decrypt(rs.getString("value6"));
            record.value6 = field6;
            EncryptedField field7 = new EncryptedField();
            field7.decrypt(rs.getString("value7"));
            record.value7 = field7;
            EncryptedField field8 = new EncryptedField();
            field8.decrypt(rs.getString("value8"));
            record.value8 = field8;
            EncryptedField field9 = new EncryptedField();
            field9.decrypt(rs.getString("value9"));
            record.value9 = field9;
            EncryptedField field10 = new EncryptedField();
            field10.decrypt(rs.getString("value10"));
            record.value10 = field10;
            EncryptedField note = new EncryptedField();
            note.decrypt(rs.getString("notes"));
            record.note = note;
            // The writers store booleans as the text String.valueOf gives, true or false, and this
            // case-insensitive compare turns that text back into a boolean.
            record.hasCustomField = rs.getString("hascustomfield").compareToIgnoreCase("true") == 0;
            record.customTypeUid = rs.getString("customtypeuid");
            record.flags = rs.getInt("flags");
            EncryptedField attachmentName = new EncryptedField();
            attachmentName.decrypt(rs.getString("attachmentname"));
            record.attachmentName = attachmentName;
            EncryptedField attachmentPasskey = new EncryptedField();
            attachmentPasskey.decrypt(rs.getString("attachmentnamepasskey"));
            record.attachmentPasskey = attachmentPasskey;
            record.viewCounter = rs.getInt("viewcounter");
            record.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            record.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            record.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            record.setLastUpdate(rs.getTimestamp("lastUpdate"));
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getRecord " + er.getMessage());
            record = null;
        }
        return record;
    }

    /**
     * Same mapping as readRecord, plus the category and type display names. The RecordQuery result
     * carries these in columns 27 and 28, after the table's 26 columns.
     */
    private static FullRecord readFullRecord(ResultSet rs) {
        FullRecord record = new FullRecord();
        try {
            record.setUid(rs.getString("uid"));
            record.setDuid(rs.getLong("duid"));
            record.palmUid = rs.getLong("lastaccess");
            record.categoryUid = rs.getString("categoryuid");
            record.typeUid = rs.getString("typeuid");
            EncryptedField field1 = new EncryptedField();
            field1.decrypt(rs.getString("value1"));
            record.value1 = field1;
            EncryptedField field2 = new EncryptedField();
            field2.decrypt(rs.getString("value2"));
            record.value2 = field2;
            EncryptedField field3 = new EncryptedField();
            field3.decrypt(rs.getString("value3"));
            record.value3 = field3;
            EncryptedField field4 = new EncryptedField();
            field4.decrypt(rs.getString("value4"));
            record.value4 = field4;
            EncryptedField field5 = new EncryptedField();
            field5.decrypt(rs.getString("value5"));
            record.value5 = field5;
            EncryptedField field6 = new EncryptedField();
            field6.decrypt(rs.getString("value6"));
            record.value6 = field6;
            EncryptedField field7 = new EncryptedField();
            field7.decrypt(rs.getString("value7"));
            record.value7 = field7;
            EncryptedField field8 = new EncryptedField();
            field8.decrypt(rs.getString("value8"));
            record.value8 = field8;
            EncryptedField field9 = new EncryptedField();
            field9.decrypt(rs.getString("value9"));
            record.value9 = field9;
            EncryptedField field10 = new EncryptedField();
            field10.decrypt(rs.getString("value10"));
            record.value10 = field10;
            EncryptedField note = new EncryptedField();
            note.decrypt(rs.getString("notes"));
            record.note = note;
            record.hasCustomField = rs.getString("hascustomfield").compareToIgnoreCase("true") == 0;
            record.customTypeUid = rs.getString("customtypeuid");
            record.flags = rs.getInt("flags");
            EncryptedField attachmentName = new EncryptedField();
            attachmentName.decrypt(rs.getString("attachmentname"));
            record.attachmentName = attachmentName;
            EncryptedField attachmentPasskey = new EncryptedField();
            attachmentPasskey.decrypt(rs.getString("attachmentnamepasskey"));
            record.attachmentPasskey = attachmentPasskey;
            record.viewCounter = rs.getInt("viewcounter");
            record.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            record.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            record.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            record.setLastUpdate(rs.getTimestamp("lastUpdate"));
            // columns 27 and 28 hold the category and type names, or 'Unfiled'
            String category = rs.getString(27);
            // Only an exact, case-sensitive match on Unfiled skips decryption; the literal is
            // wrapped as plain text, and any other name is treated as cipher text.
            if (category.compareTo("Unfiled") == 0) {
                record.category = new EncryptedField(category);
            } else {
                EncryptedField categoryField = new EncryptedField();
                categoryField.decrypt(rs.getString(27));
                record.category = categoryField;
            }
            String type = rs.getString(28);
            if (type.compareTo("Unfiled") == 0) {
                record.type = new EncryptedField(type);
            } else {
                EncryptedField typeField = new EncryptedField();
                typeField.decrypt(rs.getString(28));
                record.type = typeField;
            }
            return record;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getFullRecord " + er.getMessage());
            return null;
        }
    }

    /**
     * Builds the same FullRecord shape as readFullRecord, but assigns each stored column straight
     * to EncryptedField.value without decrypting. Values, note, attachment fields and the category
     * and type names therefore stay cipher text; only the Unfiled marker is plain.
     * getAllFullRecordsCiphered is served through this reader.
     */
    private static FullRecord readRecordRaw(ResultSet rs) {
        FullRecord record = new FullRecord();
        try {
            record.setUid(rs.getString("uid"));
            record.setDuid(rs.getLong("duid"));
            record.palmUid = rs.getLong("lastaccess");
            record.categoryUid = rs.getString("categoryuid");
            record.typeUid = rs.getString("typeuid");
            EncryptedField field1 = new EncryptedField();
            field1.value = rs.getString("value1");
            record.value1 = field1;
            EncryptedField field2 = new EncryptedField();
            field2.value = rs.getString("value2");
            record.value2 = field2;
            EncryptedField field3 = new EncryptedField();
            field3.value = rs.getString("value3");
            record.value3 = field3;
            EncryptedField field4 = new EncryptedField();
            field4.value = rs.getString("value4");
            record.value4 = field4;
            EncryptedField field5 = new EncryptedField();
            field5.value = rs.getString("value5");
            record.value5 = field5;
            EncryptedField field6 = new EncryptedField();
            field6.value = rs.getString("value6");
            record.value6 = field6;
            EncryptedField field7 = new EncryptedField();
            field7.value = rs.getString("value7");
            record.value7 = field7;
            EncryptedField field8 = new EncryptedField();
            field8.value = rs.getString("value8");
            record.value8 = field8;
            EncryptedField field9 = new EncryptedField();
            field9.value = rs.getString("value9");
            record.value9 = field9;
            EncryptedField field10 = new EncryptedField();
            field10.value = rs.getString("value10");
            record.value10 = field10;
            EncryptedField note = new EncryptedField();
            note.value = rs.getString("notes");
            record.note = note;
            record.hasCustomField = rs.getString("hascustomfield").compareToIgnoreCase("true") == 0;
            record.customTypeUid = rs.getString("customtypeuid");
            record.flags = rs.getInt("flags");
            EncryptedField attachmentName = new EncryptedField();
            attachmentName.value = rs.getString("attachmentname");
            record.attachmentName = attachmentName;
            EncryptedField attachmentPasskey = new EncryptedField();
            attachmentPasskey.value = rs.getString("attachmentnamepasskey");
            record.attachmentPasskey = attachmentPasskey;
            record.viewCounter = rs.getInt("viewcounter");
            record.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            record.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            record.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            record.setLastUpdate(rs.getTimestamp("lastUpdate"));
            String category = rs.getString(27);
            if (category.compareTo("Unfiled") == 0) {
                record.category = new EncryptedField(category);
            } else {
                EncryptedField categoryField = new EncryptedField();
                categoryField.value = rs.getString(27);
                record.category = categoryField;
            }
            String type = rs.getString(28);
            if (type.compareTo("Unfiled") == 0) {
                record.type = new EncryptedField(type);
            } else {
                EncryptedField typeField = new EncryptedField();
                typeField.value = rs.getString(28);
                record.type = typeField;
            }
            return record;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getFullRecord " + er.getMessage());
            return null;
        }
    }

    /**
     * Reads the six positional columns that the mini queries select: uid, value1 to value3
     * decrypted into first, second and third, then iconid and mask. Returns null when a read
     * fails.
     */
    private static FieldGroup readRecordMini(ResultSet rs) {
        FieldGroup record = new FieldGroup();
        try {
            record.setKey(rs.getString(1));
            EncryptedField first = new EncryptedField();
            first.decrypt(rs.getString(2));
            record.first = first;
            EncryptedField second = new EncryptedField();
            second.decrypt(rs.getString(3));
            record.second = second;
            EncryptedField third = new EncryptedField();
            third.decrypt(rs.getString(4));
            record.third = third;
            record.iconId = rs.getInt(5);
            record.mask = rs.getInt(6);
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getFullRecordMini " + er.getMessage());
            record = null;
        }
        return record;
    }

    /**
     * Maps a categoriestable row with its name decrypted and the text flags parsed
     * case-insensitively; null on SQLException.
     */
    private static PasswordRecord readCategory(ResultSet rs) {
        PasswordRecord category = new PasswordRecord();
        try {
            category.uid = rs.getString("uid");
            EncryptedField name = new EncryptedField();
            name.decrypt(rs.getString("name"));
            category.name = name;
            category.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            category.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            category.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            category.setLastUpdate(rs.getTimestamp("lastUpdate"));
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getCategory " + er.getMessage());
            category = null;
        }
        return category;
    }

    /**
     * Like readCategory, but keeps the stored cipher text of the name in value; the Ciphered
     * category lists use this form.
     */
    private static PasswordRecord readCategoryRaw(ResultSet rs) {
        PasswordRecord category = new PasswordRecord();
        try {
            category.uid = rs.getString("uid");
            EncryptedField name = new EncryptedField();
            name.value = rs.getString("name");
            category.name = name;
            category.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            category.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            category.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            category.setLastUpdate(rs.getTimestamp("lastUpdate"));
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getCategoryCiphered " + er.getMessage());
            category = null;
        }
        return category;
    }

    /**
     * Maps a row from either type table, decrypting the name and all ten field labels; iconid and
     * mask come back as 0 when the column is NULL. Null on SQLException.
     */
    private static PasswordEntry readType(ResultSet rs) {
        PasswordEntry type = new PasswordEntry();
        try {
            type.uid = rs.getString("uid");
            EncryptedField name = new EncryptedField();
            name.decrypt(rs.getString("name"));
            type.name = name;
            type.iconId = rs.getInt("iconid");
            type.mask = rs.getInt("mask");
            EncryptedField field1 = new EncryptedField();
            field1.decrypt(rs.getString("field1"));
            type.field1 = field1;
            EncryptedField field2 = new EncryptedField();
            field2.decrypt(rs.getString("field2"));
            type.field2 = field2;
            EncryptedField field3 = new EncryptedField();
            field3.decrypt(rs.getString("field3"));
            type.field3 = field3;
            EncryptedField field4 = new EncryptedField();
            field4.decrypt(rs.getString("field4"));
            type.field4 = field4;
            EncryptedField field5 = new EncryptedField();
            field5.decrypt(rs.getString("field5"));
            type.field5 = field5;
            EncryptedField field6 = new EncryptedField();
            field6.decrypt(rs.getString("field6"));
            type.field6 = field6;
            EncryptedField field7 = new EncryptedField();
            field7.decrypt(rs.getString("field7"));
            type.field7 = field7;
            EncryptedField field8 = new EncryptedField();
            field8.decrypt(rs.getString("field8"));
            type.field8 = field8;
            EncryptedField field9 = new EncryptedField();
            field9.decrypt(rs.getString("field9"));
            type.field9 = field9;
            EncryptedField field10 = new EncryptedField();
            field10.decrypt(rs.getString("field10"));
            type.field10 = field10;
            type.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            type.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            type.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            type.setLastUpdate(rs.getTimestamp("lastUpdate"));
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getType " + er.getMessage());
            type = null;
        }
        return type;
    }

    /**
     * Raw counterpart of readType: the name and fields keep their stored cipher text, while flags
     * and numbers are parsed the same way.
     */
    private static PasswordEntry readTypeRaw(ResultSet rs) {
        PasswordEntry type = new PasswordEntry();
        try {
            type.uid = rs.getString("uid");
            EncryptedField name = new EncryptedField();
            name.value = rs.getString("name");
            type.name = name;
            type.iconId = rs.getInt("iconid");
            type.mask = rs.getInt("mask");
            EncryptedField field1 = new EncryptedField();
            field1.value = rs.getString("field1");
            type.field1 = field1;
            EncryptedField field2 = new EncryptedField();
            field2.value = rs.getString("field2");
            type.field2 = field2;
            EncryptedField field3 = new EncryptedField();
            field3.value = rs.getString("field3");
            type.field3 = field3;
            EncryptedField field4 = new EncryptedField();
            field4.value = rs.getString("field4");
            type.field4 = field4;
            EncryptedField field5 = new EncryptedField();
            field5.value = rs.getString("field5");
            type.field5 = field5;
            EncryptedField field6 = new EncryptedField();
            field6.value = rs.getString("field6");
            type.field6 = field6;
            EncryptedField field7 = new EncryptedField();
            field7.value = rs.getString("field7");
            type.field7 = field7;
            EncryptedField field8 = new EncryptedField();
            field8.value = rs.getString("field8");
            type.field8 = field8;
            EncryptedField field9 = new EncryptedField();
            field9.value = rs.getString("field9");
            type.field9 = field9;
            EncryptedField field10 = new EncryptedField();
            field10.value = rs.getString("field10");
            type.field10 = field10;
            type.setDeleted(rs.getString("deleted").compareToIgnoreCase("true") == 0);
            type.setNew(rs.getString("new").compareToIgnoreCase("true") == 0);
            type.setEdited(rs.getString("edited").compareToIgnoreCase("true") == 0);
            type.setLastUpdate(rs.getTimestamp("lastUpdate"));
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getTypeCiphered " + er.getMessage());
            type = null;
        }
        return type;
    }

    /**
     * Maps one importexporttable row. export is read with getBoolean, which by JDBC rules turns
     * the 1 or 0 written by insertImportExport back into true or false.
     */
    private static ExportInfo readImportExport(ResultSet rs) {
        ExportInfo imp = new ExportInfo();
        try {
            imp.version = rs.getInt("version");
            imp.dateLastImportExport = rs.getTimestamp("dateLastImportExport");
            imp.username1 = rs.getString("username1");
            imp.deviceid1 = rs.getString("deviceid1");
            imp.export = rs.getBoolean("export");
            imp.numRecords = rs.getInt("numRecords");
            imp.numCategories = rs.getInt("numCategories");
            imp.numCustomTypes = rs.getInt("numCustomTypes");
            imp.numTypes = rs.getInt("numTypes");
            imp.numSyncro = rs.getInt("numSyncro");
            imp.numImportExport = rs.getInt("numImportExport");
            imp.error = rs.getInt("error");
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getImportExport " + er.getMessage());
            imp = null;
        }
        return imp;
    }

    /**
     * Returns only active custom types, decrypted and left unsorted, unlike getAllActiveTypes,
     * which sorts by name.
     */
    @Override
    public List<PasswordEntry> getAllActiveCustomTypes() {
        List<PasswordEntry> types = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from customtypestable where deleted = 'false'");
            while (rs.next()) {
                types.add(readType(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return types;
    }

    /**
     * Returns active custom types with names and fields left as stored cipher text, in query
     * order.
     */
    @Override
    public List<PasswordEntry> getAllActiveCustomTypesCiphered() {
        List<PasswordEntry> types = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from customtypestable where deleted = 'false'");
            while (rs.next()) {
                types.add(readTypeRaw(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return types;
    }

    /**
     * Returns every sync row; an entry is null when its row could not be read.
     */
    @Override
    public List<SyncInfo> getAllSyncro() {
        List<SyncInfo> syncros = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from syncrotable");
            while (rs.next()) {
                syncros.add(readSyncro(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return syncros;
    }

    /**
     * Returns active categories with decrypted names, sorted case-insensitively by name after the
     * query. On SQLException, whatever was read before the failure is still sorted and returned.
     */
    @Override
    public List<PasswordRecord> getAllActiveCategories() {
        List<PasswordRecord> categories = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from categoriestable where deleted = 'false' ");
            while (rs.next()) {
                categories.add(readCategory(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getAllActiveCategories " + er.getMessage());
        }
        // The comparator returns 0 when a name or its value is null, so such a pair is treated as
        // equal rather than breaking the sort.
        Collections.sort(categories, new Comparator<PasswordRecord>() {
            @Override
            public int compare(PasswordRecord category1, PasswordRecord category2) {
                int value;
                try {
                    value = category1.name.value.compareToIgnoreCase(category2.name.value);
                } catch (Exception ex) {
                    LogFacade.errorDefault("DbMaster::getAllActiveCategories " + ex.getMessage());
                    value = 0;
                }
                return value;
            }
        });
        return categories;
    }

    /**
     * Counts records not marked deleted. Returns 0 when the count row is missing or the query
     * fails, so 0 by itself does not prove an empty table.
     */
    @Override
    public int getTotRecords() {
        int value = 0;
        try {
            Statement st = connection.createStatement();
            ResultSet count = st.executeQuery("select count(*) from recordstable where deleted = 'false'");
            value = count.next() ? count.getInt(1) : 0;
            count.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getTotRecords " + ex.getMessage());
        }
        return value;
    }

    /**
     * Returns active categories with names as stored cipher text, unsorted.
     */
    @Override
    public List<PasswordRecord> getAllActiveCategoriesCiphered() {
        List<PasswordRecord> categories = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from categoriestable where deleted = 'false' ");
            while (rs.next()) {
                categories.add(readCategoryRaw(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::getAllActiveCategoriesCiphered " + er.getMessage());
        }
        return categories;
    }

    /**
     * Counts all import/export history rows; returns 0 on failure.
     */
    @Override
    public int getNumImportExport() {
        int value = 0;
        try {
            Statement st = connection.createStatement();
            ResultSet count = st.executeQuery("select count(*) from importexporttable");
            value = count.next() ? count.getInt(1) : 0;
            count.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getNumImportExport " + ex.getMessage());
        }
        return value;
    }

    /**
     * Returns every import/export row; a row that fails to map adds null.
     */
    @Override
    public List<ExportInfo> getAllImportExport() {
        List<ExportInfo> listReturn = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from importexporttable");
            while (rs.next()) {
                listReturn.add(readImportExport(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllImportExport " + ex.getMessage());
        }
        return listReturn;
    }

    /**
     * Counts all sync rows; returns 0 on failure.
     */
    @Override
    public int getNumSyncro() {
        int value = 0;
        try {
            Statement st = connection.createStatement();
            ResultSet count = st.executeQuery("select count(*) from syncrotable");
            value = count.next() ? count.getInt(1) : 0;
            count.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getNumSyncro " + ex.getMessage());
        }
        return value;
    }

    /**
     * Lists active records viewed at least once, most viewed first, at most limit rows. limit is
     * joined into the SQL text as a number, so 5 gives limit 5. The six columns match
     * readRecordMini's positional reads, and icon and mask use the active custom type, then the
     * standard type, else 0.
     */
    @Override
    public List<FieldGroup> getMostViewedRecordsMini(int limit) {
        String query = "select  a.uid ,a.value1 , a.value2 ,a.value3 , CASE WHEN (ct1.iconid not null) THEN  ct1.iconid ELSE CASE WHEN (c.iconid not null) THEN c.iconid ELSE 0 END END AS iconid, CASE WHEN (ct1.mask not null) THEN  ct1.mask ELSE CASE WHEN (c.mask not null) THEN c.mask ELSE 0 END END as mask from recordstable as a left join typestable as c ON ( a.typeuid = c.uid AND c.deleted = 'false' ) left join customtypestable as ct1 ON ( a.customtypeuid = ct1.uid AND ct1.deleted = 'false' ) left join categoriestable as b ON ( a.categoryuid = b.uid AND b.deleted = 'false'  )  WHERE a.deleted = 'false' AND a.viewcounter > 0 order by a.viewcounter desc  limit "
                + limit;
        List<FieldGroup> records = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                records.add(readRecordMini(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::_getAllFullActiveRecordsMini " + ex.getMessage());
        }
        return records;
    }

    /**
     * Delegates to queryActiveRecordsMini: null means no filter, and an empty string means
     * unfiled.
     */
    @Override
    public List<FieldGroup> getAllActiveRecordsMini(String categoryUid, String typeUid) {
        return queryActiveRecordsMini(categoryUid, typeUid);
    }

    /**
     * Builds a three-part UNION. The first part is one row with allLabel and the number of active
     * records. The second is one row per active standard type, counting its active records. The
     * third is one row with unfiledLabel, counting active records whose typeuid is not an active
     * type. categoryUid narrows each part: null leaves it open, empty keeps records outside every
     * active category, and any other value keeps that category.
     */
    @Override
    public List<String> getAllActiveTypesCount(final String unfiledLabel, final String allLabel, String categoryUid) {
        List<String> listReturn = new ArrayList<>();
        try {
            List<String> params = new ArrayList<>();
            // allLabel is bound as a parameter so that it comes back in column 1 beside the count,
            // just like a type name.
            String query = " SELECT ? as tipo, count(*) as contatore from recordstable as r where r.deleted = 'false' ";
            params.add(String.valueOf(allLabel));
            if (categoryUid != null) {
                if (categoryUid.length() > 0) {
                    query += " AND r.categoryuid = ? ";
                    params.add(categoryUid);
                } else {
                    query += " AND r.categoryuid NOT IN (SELECT uid from categoriestable where deleted = 'false') ";
                }
            }
            // In this part, each left-joined record row adds 1 when r.uid is present and passes
            // the category filter. A type with no records joins a NULL r.uid and adds 0, so every
            // active type appears, even with a zero count.
            query += " UNION select    t.name as tipo,   SUM (CASE WHEN (     r.uid>0";
            if (categoryUid != null) {
                if (categoryUid.length() > 0) {
                    query += " AND r.categoryuid = ? ";
                    params.add(categoryUid);
                } else {
                    query += " AND r.categoryuid NOT IN (SELECT uid from categoriestable where deleted = 'false') ";
                }
            }
            // UNION also removes duplicate rows, so two result rows with the same stored name and
            // the same count appear only once.
            query += " ) THEN  1 ELSE 0 END ) as contatore from typestable as t left join recordstable as r on (r.typeuid = t.uid  and r.deleted = 'false') WHERE  t.deleted='false' GROUP BY tipo";
            query += " UNION  SELECT ? as tipo, count(*) as contatore from recordstable  as r where r.deleted = 'false' ";
            params.add(String.valueOf(unfiledLabel));
            if (categoryUid != null) {
                if (categoryUid.length() > 0) {
                    query += " AND r.categoryuid = ? ";
                    params.add(categoryUid);
                } else {
                    query += " AND r.categoryuid NOT IN (SELECT uid from categoriestable where deleted = 'false') ";
                }
            }
            // The unfiled condition is appended last so that it belongs only to the third SELECT.
            // For categoryUid c1 the parameters are allLabel, c1, c1, unfiledLabel and c1, five in
            // all; for an empty categoryUid there are just allLabel and unfiledLabel.
            PreparedStatement st = connection.prepareStatement(query
                    + " AND r.typeuid not in (select uid from typestable where deleted = 'false')");
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                listReturn.add(readTypeCountLabel(unfiledLabel, allLabel, rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        // the "all" label goes first, the "unassigned" label goes last
        Collections.sort(listReturn, new Comparator<String>() {
            @Override
            public int compare(String label1, String label2) {
                // Trace: value starts at 1, so a label1 starting with unfiledLabel always sorts
                // after label2. A label1 starting with allLabel sorts first, and a label2 starting
                // with unfiledLabel puts label1 before it. A label2 starting with allLabel leaves
                // 1. Only two ordinary labels reach compareToIgnoreCase: Web (3) against Bank (1)
                // is positive, so Bank (1) comes first.
                int value = 1;
                try {
                    if (!label1.startsWith(unfiledLabel)) {
                        if (label1.startsWith(allLabel)) {
                            value = -1;
                        } else if (label2.startsWith(unfiledLabel)) {
                            value = -1;
                        } else if (!label2.startsWith(allLabel)) {
                            value = label1.compareToIgnoreCase(label2);
                        }
                    }
                } catch (Exception ex) {
                    LogFacade.errorDefault("DbMaster::getAllActiveTypes " + ex.getMessage());
                    value = 0;
                }
                return value;
            }
        });
        return listReturn;
    }

    /**
     * Loads the configured driver class, creates the parent directories of databasePath if the
     * file is missing, and registers a new driver instance with DriverManager. Any exception there
     * switches to the fallback branch, which loads org.sqlite.JDBC. Both branches connect with
     * urlPrefix plus databasePath, and every failure leaves connection null and returns false.
     */
    public boolean open() {
        try {
            Class.forName(driverClassName);
            // Class.forName runs before this line, so when the configured driver class is absent
            // the directories are not created here.
            File file = new File(databasePath);
            // getParent is null for a bare file name such as vault.db, which needs no directory.
            if (!file.exists() && file.getParent() != null) {
                file.getParentFile().mkdirs();
            }
            DriverManager.registerDriver((Driver) Class.forName(driverClassName, true, getClass().getClassLoader())
                    .newInstance());
            fallbackDriver = false;
        } catch (Exception ex) {
            new StringBuilder("DbMaster::connetti : error 1 ").append(ex.getMessage());
            fallbackDriver = true;
        }
        if (fallbackDriver) {
            try {
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException ex) {
                new StringBuilder("DbMaster::connetti : error 2 ").append(ex.getMessage());
                return false;
            } catch (Exception ex) {
                new StringBuilder("DbMaster::connetti : error 3 ").append(ex.getMessage());
                return false;
            }
            try {
                connection = DriverManager.getConnection(urlPrefix + databasePath);
            } catch (SQLException ex) {
                connection = null;
                new StringBuilder("DbMaster::connetti : error 4 ").append(ex.getMessage());
                return false;
            }
        } else {
            try {
                connection = DriverManager.getConnection(urlPrefix + databasePath);
            } catch (SQLException ex) {
                connection = null;
                new StringBuilder("DbMaster::connetti : error 5 ").append(ex.getMessage());
                return false;
            } catch (Exception ex) {
                new StringBuilder("DbMaster::connetti : error 6 ").append(ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Hard-deletes records already marked deleted whose lastUpdate is at or before last, in
     * milliseconds. Example: with last 1000, a deleted row stamped 900 is removed and one stamped
     * 1100 stays. Rows not marked deleted are never touched.
     */
    @Override
    public boolean purgeAllDeletedRecords(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM recordstable WHERE deleted = 'true'  AND lastUpdate <= " + last + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllDeletedRecords " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts without changing flags or lastUpdate, so the caller must supply a lastUpdate.
     */
    @Override
    public boolean insertCategoryKeepingFlags(PasswordRecord category) {
        return insertCategoryRow(category, true);
    }

    /**
     * Writes one import/export history row. The numeric fields, and export as 1 or 0, are joined
     * into the SQL text, and dateLastImportExport goes in as a quoted millisecond number. Only
     * username1 and deviceid1 are bound, so either may be stored as NULL. dateLastImportExport
     * must be non-null.
     */
    @Override
    public boolean insertImportExport(ExportInfo info) {
        boolean ok = false;
        if (connection != null) {
            try {
                String query = "INSERT INTO importexporttable ( version,dateLastImportExport,username1,deviceid1,export,numRecords,numCategories,numTypes,numCustomTypes,numSyncro,numImportExport, error )  VALUES ("
                        + info.version + ", '" + info.dateLastImportExport.getTime() + "', ?, ?, ";
                PreparedStatement st = connection.prepareStatement(new StringBuilder().append(query).append(info.export ? 1 : 0).append(", ")
                        .append(info.numRecords).append(", ").append(info.numCategories).append(", ")
                        .append(info.numTypes).append(", ").append(info.numCustomTypes).append(", ")
                        .append(info.numSyncro).append(", ").append(info.numImportExport).append(", ")
                        .append(info.error).append(" ) ").toString());
                setNullableString(st, 1, info.username1);
                setNullableString(st, 2, info.deviceid1);
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::insertImportExport " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts the single info row. version, dateCreated in milliseconds and both ports are joined
     * into the SQL text, while the other eleven values are bound in column order. email and
     * password go through EncryptedField.encrypt and the four stamps through
     * DesCipher.encryptDefault, the pairing that readDatabaseInfoRow reverses. databasename is the
     * primary key, so a second insert with the same name returns false.
     */
    @Override
    public boolean insertInfo(BackupHeader info) {
        boolean ok = false;
        if (connection != null) {
            try {
                String query = "INSERT INTO databaseinfotable ( databasename,version,email,password,datecreated,username,userid,deviceid,portServer,portClient,hostClient, a1, a2, a3, a4 )  VALUES (?, "
                        + info.version + ", ?, ?, " + info.dateCreated.getTime() + ", ?, ?, ?, ";
                PreparedStatement st = connection.prepareStatement(query + info.portServer + ", " + info.portClient
                        + ", ?, ?, ?, ?, ? )");
                st.setString(1, String.valueOf(info.databaseName));
                st.setString(2, String.valueOf(info.email.encrypt()));
                st.setString(3, String.valueOf(info.password.encrypt()));
                st.setString(4, String.valueOf(info.username));
                setNullableString(st, 5, info.userId);
                setNullableString(st, 6, info.deviceId);
                st.setString(7, String.valueOf(info.hostClient));
                st.setString(8, String.valueOf(DesCipher.encryptDefault(info.newStamp.value)));
                st.setString(9, String.valueOf(DesCipher.encryptDefault(info.editedStamp.value)));
                st.setString(10, String.valueOf(DesCipher.encryptDefault(info.deletedStamp.value)));
                st.setString(11, String.valueOf(DesCipher.encryptDefault(info.lastUpdateStamp.value)));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::insertInfo " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts with keepFlags false: the record is stamped now, marked new, and value10 receives
     * the current time.
     */
    @Override
    public boolean insertRecord(FullRecord record) {
        return insertRecordRow(record, false);
    }

    /**
     * Updates version, last sync time, client port and host on every sync row whose deviceid2
     * matches. Success does not depend on how many rows matched.
     */
    @Override
    public boolean updateSyncro(SyncInfo syncro) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE syncrotable SET version = ?, dateLastSyncro = ?"
                        + ", portClient = ?, hostClient = ? WHERE  deviceid2 = ? ");
                st.setInt(1, syncro.version);
                st.setLong(2, syncro.dateLastSyncro.getTime());
                st.setInt(3, syncro.portClient);
                st.setString(4, String.valueOf(syncro.hostClient));
                st.setString(5, String.valueOf(syncro.deviceid2));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateSyncro " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts into customtypestable without touching flags or lastUpdate.
     */
    @Override
    public boolean insertCustomTypeKeepingFlags(PasswordEntry type) {
        return insertTypeRow(type, true, true);
    }

    /**
     * Reads the live info row through getSyncro and writes it into databaseinfotabletmp, with
     * email and password ciphered by the given password and the stamps ciphered by
     * DesCipher.encryptDefault. The password field is first replaced by encryptDefault(password),
     * so the stored field holds a ciphered form of the new password. Returns false when there is
     * no info row.
     */
    @Override
    public boolean copyInfoToTmp(String password) {
        boolean ok = false;
        if (connection != null) {
            BackupHeader metaData = getSyncro();
            if (metaData != null) {
                // Example: a cipher text ending in a newline loses it completely, since the
                // newline becomes a space and trim removes it; a newline inside the text becomes a
                // space.
                String pw = DesCipher.encryptDefault(password).replace('\n', ' ').trim();
                metaData.password = new EncryptedField(pw);
                try {
                    String queryInfo = "INSERT INTO databaseinfotabletmp ( databasename,version,email,password,datecreated,username,userid,deviceid,portServer,portClient,hostClient, a1, a2, a3, a4 )  VALUES (?, "
                            + metaData.version + ", ?, ?, " + metaData.dateCreated.getTime() + ", ?, ?, ?, ";
                    PreparedStatement st = connection.prepareStatement(queryInfo + metaData.portServer + ", "
                            + metaData.portClient + ", ?, ?, ?, ?, ? )");
                    st.setString(1, String.valueOf(metaData.databaseName));
                    st.setString(2, String.valueOf(metaData.email.encrypt(password)));
                    st.setString(3, String.valueOf(metaData.password.encrypt(password)));
                    st.setString(4, String.valueOf(metaData.username));
                    setNullableString(st, 5, metaData.userId);
                    setNullableString(st, 6, metaData.deviceId);
                    st.setString(7, String.valueOf(metaData.hostClient));
                    st.setString(8, String.valueOf(DesCipher.encryptDefault(metaData.newStamp.value)));
                    st.setString(9, String.valueOf(DesCipher.encryptDefault(metaData.editedStamp.value)));
                    st.setString(10, String.valueOf(DesCipher.encryptDefault(metaData.deletedStamp.value)));
                    st.setString(11, String.valueOf(DesCipher.encryptDefault(metaData.lastUpdateStamp.value)));
                    st.execute();
                    st.close();
                    ok = true;
                } catch (SQLException ex) {
                    LogFacade.errorDefault("DbMaster::copyInfo2Tmp " + ex.getMessage());
                }
            }
        }
        return ok;
    }

    /**
     * Lists active records accessed at least once, newest access first, at most limit rows.
     * lastaccess holds the millisecond stamp that updateCounterViewRecord writes.
     */
    @Override
    public List<FieldGroup> getLastAccessedRecordsMini(int limit) {
        String query = "select  a.uid ,a.value1 , a.value2 ,a.value3 , CASE WHEN (ct1.iconid not null) THEN  ct1.iconid ELSE CASE WHEN (c.iconid not null) THEN c.iconid ELSE 0 END END AS iconid, CASE WHEN (ct1.mask not null) THEN  ct1.mask ELSE CASE WHEN (c.mask not null) THEN c.mask ELSE 0 END END as mask from recordstable as a left join typestable as c ON ( a.typeuid = c.uid AND c.deleted = 'false' ) left join customtypestable as ct1 ON ( a.customtypeuid = ct1.uid AND ct1.deleted = 'false' ) left join  categoriestable as b ON ( a.categoryuid = b.uid AND b.deleted = 'false'  )  WHERE a.deleted = 'false' AND a.lastaccess > 0 order by a.lastaccess desc  limit "
                + limit;
        List<FieldGroup> records = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                records.add(readRecordMini(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::_getAllFullActiveRecordsMini " + ex.getMessage());
        }
        return records;
    }

    /**
     * Mirror of getAllActiveTypesCount with the roles swapped. The middle part lists active
     * categories, typeUid filters each part, and the last part counts active records outside every
     * active category. A null typeUid means no filter, and an empty one keeps records whose
     * typeuid is not an active type.
     */
    @Override
    public List<String> getAllActiveCategoriesCountByType(final String unfiledLabel, final String allLabel, String typeUid) {
        List<String> listReturn = new ArrayList<>();
        try {
            List<String> params = new ArrayList<>();
            String query = " SELECT ? as categoria, count(*) as contatore from recordstable  as r where r.deleted = 'false' ";
            params.add(String.valueOf(allLabel));
            if (typeUid != null) {
                if (typeUid.length() > 0) {
                    query += " AND r.typeuid = ? ";
                    params.add(typeUid);
                } else {
                    query += " AND r.typeuid NOT IN (SELECT uid from typestable where deleted = 'false') ";
                }
            }
            // Here the test is r.uid not null, so a category with no matching active records still
            // appears with a count of 0.
            query += " UNION select    c.name as categoria,   SUM ( CASE WHEN (     r.uid not null";
            if (typeUid != null) {
                if (typeUid.length() > 0) {
                    query += " AND r.typeuid = ? ";
                    params.add(typeUid);
                } else {
                    query += " AND r.typeuid NOT IN (SELECT uid from typestable where deleted = 'false') ";
                }
            }
            query += " ) THEN  1 ELSE 0 END ) as contatore from categoriestable as c left join recordstable as r on (r.categoryuid = c.uid and r.deleted = 'false') WHERE  c.deleted ='false' group by categoria ";
            query += " UNION  SELECT ? as categoria, count(*) as contatore from recordstable  as r where r.deleted = 'false' ";
            params.add(String.valueOf(unfiledLabel));
            if (typeUid != null) {
                if (typeUid.length() > 0) {
                    query += " AND r.typeuid = ? ";
                    params.add(typeUid);
                } else {
                    query += " AND r.typeuid NOT IN (SELECT uid from typestable where deleted = 'false') ";
                }
            }
            // As in getAllActiveTypesCount, the appended condition belongs to the last SELECT.
            // With typeUid t1 the five parameters are allLabel, t1, t1, unfiledLabel and t1.
            PreparedStatement st = connection.prepareStatement(query
                    + " AND r.categoryuid not in (select uid from categoriestable where deleted = 'false')");
            for (int i = 0; i < params.size(); i++) {
                st.setString(i + 1, params.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                listReturn.add(readTypeCountLabel(unfiledLabel, allLabel, rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllActiveCategoriesCountByType " + ex.getMessage());
        }
        // the "all" label goes first, the "unassigned" label goes last
        Collections.sort(listReturn, new Comparator<String>() {
            @Override
            public int compare(String label1, String label2) {
                // Same ordering as the type count list: allLabel first, unfiledLabel last, and the
                // other labels case-insensitive by their full text, count suffix included.
                int value = 1;
                try {
                    if (!label1.startsWith(unfiledLabel)) {
                        if (label1.startsWith(allLabel)) {
                            value = -1;
                        } else if (label2.startsWith(unfiledLabel)) {
                            value = -1;
                        } else if (!label2.startsWith(allLabel)) {
                            value = label1.compareToIgnoreCase(label2);
                        }
                    }
                } catch (Exception ex) {
                    LogFacade.errorDefault("DbMaster::getAllActiveCategoriesCountByType " + ex.getMessage());
                    value = 0;
                }
                return value;
            }
        });
        return listReturn;
    }

    /**
     * True while a Connection object is held; the connection is not tested for being usable.
     */
    @Override
    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Hard-deletes categories marked deleted whose lastUpdate is at or before last.
     */
    @Override
    public boolean purgeAllDeletedCategories(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM categoriestable WHERE deleted = 'true'  AND lastUpdate <= " + last
                        + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllDeletedCategories " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Updates without restamping or setting edited, so the stored flags are exactly those on the
     * object.
     */
    @Override
    public boolean updateCategoryKeepingFlags(PasswordRecord category) {
        return updateCategoryRow(category, true);
    }

    /**
     * Sets ports and host on every databaseinfotable row, since there is no WHERE clause. The
     * ports are joined into the SQL text and the host is bound.
     */
    @Override
    public boolean updateInfo(BackupHeader info) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE databaseinfotable SET portServer ="
                        + info.portServer + ", portClient =" + info.portClient + ", hostClient = ? ");
                st.setString(1, String.valueOf(info.hostClient));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateInfo " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts the record exactly as given, with its flags, value10 and lastUpdate.
     */
    @Override
    public boolean insertRecordKeepingFlags(FullRecord record) {
        return insertRecordRow(record, true);
    }

    /**
     * Inserts one sync row. Null device ids are bound as SQL NULL, while username1, username2 and
     * hostClient pass through String.valueOf, so a null there is stored as the text null.
     * dateLastSyncro must be non-null.
     */
    @Override
    public boolean insertSyncro(SyncInfo syncro) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("INSERT INTO syncrotable ( version,dateLastSyncro,username1,deviceid1,username2,deviceid2,portClient,hostClient )  VALUES (?, ?, ?, ?, ?, ?, ?, ?) ");
                st.setInt(1, syncro.version);
                st.setLong(2, syncro.dateLastSyncro.getTime());
                st.setString(3, String.valueOf(syncro.username1));
                if (syncro.deviceid1 != null) {
                    st.setString(4, syncro.deviceid1);
                } else {
                    st.setNull(4, Types.VARCHAR);
                }
                st.setString(5, String.valueOf(syncro.username2));
                if (syncro.deviceid2 != null) {
                    st.setString(6, syncro.deviceid2);
                } else {
                    st.setNull(6, Types.VARCHAR);
                }
                st.setInt(7, syncro.portClient);
                st.setString(8, String.valueOf(syncro.hostClient));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::insertSyncro " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Inserts into typestable without touching flags or lastUpdate.
     */
    @Override
    public boolean insertTypeKeepingFlags(PasswordEntry type) {
        return insertTypeRow(type, false, true);
    }

    /**
     * Copies every record, deleted ones included, into recordstabletmp, with values, note and
     * attachment fields ciphered by the given password. uid, duid, flags, counters and lastUpdate
     * are copied unchanged. createTmp must have run first. The first failing row stops the copy
     * with false, leaving earlier rows behind.
     */
    @Override
    public boolean copyRecordsToTmp(String password) {
        if (connection != null) {
            for (FullRecord record : loadAllRecords()) {
                try {
                    PreparedStatement st = connection.prepareStatement("INSERT INTO recordstabletmp ( uid,duid,lastaccess,categoryuid,typeuid,value1,value2,value3,value4,value5,value6,value7,value8,value9,value10,notes,hascustomfield,customtypeuid,flags,attachmentname,attachmentnamepasskey,viewcounter,deleted,new,edited,lastUpdate )  VALUES ("
                            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    st.setString(1, String.valueOf(record.getUid()));
                    st.setLong(2, record.getDuid());
                    st.setLong(3, record.palmUid);
                    st.setString(4, String.valueOf(record.categoryUid));
                    st.setString(5, String.valueOf(record.typeUid));
                    // i = 0 binds parameter 6, the value1 column, and i = 9 binds parameter 15,
                    // the value10 column.
                    for (int i = 0; i < 10; i++) {
                        st.setString(6 + i, String.valueOf(record.getEncryptedValue(i, password)));
                    }
                    st.setString(16, String.valueOf(record.note.encrypt(password)));
                    st.setString(17, String.valueOf(record.hasCustomField));
                    st.setString(18, String.valueOf(record.customTypeUid));
                    st.setLong(19, record.flags);
                    st.setString(20, String.valueOf(record.attachmentName.encrypt(password)));
                    st.setString(21, String.valueOf(record.attachmentPasskey.encrypt(password)));
                    st.setLong(22, record.viewCounter);
                    st.setString(23, String.valueOf(record.isDeleted()));
                    st.setString(24, String.valueOf(record.isNew()));
                    st.setString(25, String.valueOf(record.isEdited()));
                    st.setLong(26, record.getLastUpdate().getTime());
                    st.execute();
                    st.close();
                } catch (SQLException ex) {
                    LogFacade.errorDefault("DbMaster::copyRecords2Tmp " + ex.getMessage());
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when nothing was open or the close succeeded. On SQLException the field keeps
     * its Connection object and false is returned.
     */
    public boolean close() {
        boolean ok = true;
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (SQLException er) {
                LogFacade.errorDefault("DbMaster::disconnetti " + er.getMessage());
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Hard-deletes standard types marked deleted up to last; customtypestable is not purged by
     * this method.
     */
    @Override
    public boolean purgeAllDeletedTypes(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM typestable WHERE deleted = 'true'  AND lastUpdate <= " + last + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllDeletedTypes " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps the category now and sets edited before writing.
     */
    @Override
    public boolean updateCategory(PasswordRecord category) {
        return updateCategoryRow(category, false);
    }

    /**
     * Rewrites the four stamp columns on every info row from the plain stamp values, each through
     * DesCipher.encryptDefault, the counterpart of the decryptDefault calls in readInAppInfo.
     */
    @Override
    public boolean updateInAppInfo(BackupHeader info) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE databaseinfotable SET a1 = ?, a2 = ?, a3 = ?, a4 = ? ");
                st.setString(1, String.valueOf(DesCipher.encryptDefault(info.newStamp.value)));
                st.setString(2, String.valueOf(DesCipher.encryptDefault(info.editedStamp.value)));
                st.setString(3, String.valueOf(DesCipher.encryptDefault(info.deletedStamp.value)));
                st.setString(4, String.valueOf(DesCipher.encryptDefault(info.lastUpdateStamp.value)));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateInfo " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Updates the record as given, keeping its flags, value10 and lastUpdate.
     */
    @Override
    public boolean updateRecordKeepingFlags(FullRecord record) {
        return updateRecordRow(record, true);
    }

    /**
     * Updates a standard type and writes the object's flags and lastUpdate unchanged.
     */
    @Override
    public boolean updateTypeKeepingFlags(PasswordEntry type) {
        return updateTypeRow(type, false, true);
    }

    /**
     * Copies standard types into typestabletmp under the given password.
     */
    @Override
    public boolean copyStandardTypesToTmp(String password) {
        return copyTypesToTmp(false, password);
    }

    /**
     * Drops the four data tables but keeps databaseinfotable, syncrotable and importexporttable;
     * createDataTables rebuilds exactly those four, so calling it afterwards restores an empty
     * data set.
     */
    @Override
    public boolean reset() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("DROP TABLE IF EXISTS categoriestable");
                st.execute("DROP TABLE IF EXISTS typestable");
                st.execute("DROP TABLE IF EXISTS customtypestable");
                st.execute("DROP TABLE IF EXISTS recordstable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::reset " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Clears new and edited on records changed at or before last, while rows changed later keep
     * their flags. Example: with last 1000, an edited row stamped 1000 is cleared and one stamped
     * 1001 stays edited. The deleted flag is left alone.
     */
    @Override
    public boolean purgeAllNewEditedRecords(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("UPDATE recordstable SET edited = 'false', new = 'false'  WHERE (edited = 'true'  OR new = 'true')  AND lastUpdate<= "
                        + last + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllNewEditedRecords " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps the category now and marks it new before inserting.
     */
    @Override
    public boolean insertCategory(PasswordRecord category) {
        return insertCategoryRow(category, false);
    }

    /**
     * Stamps now, marks edited and refreshes value10 before updating.
     */
    @Override
    public boolean updateRecord(FullRecord record) {
        return updateRecordRow(record, false);
    }

    /**
     * Updates a custom type and keeps the object's flags and lastUpdate.
     */
    @Override
    public boolean updateCustomTypeKeepingFlags(PasswordEntry type) {
        return updateTypeRow(type, true, true);
    }

    /**
     * Copies custom types into customtypestabletmp under the given password.
     */
    @Override
    public boolean copyCustomTypesToTmp(String password) {
        return copyTypesToTmp(true, password);
    }

    /**
     * Creates only the four data tables. A plain CREATE TABLE fails when the table already exists,
     * and the tables created before the failing statement remain.
     */
    @Override
    public boolean createDataTables() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("CREATE TABLE categoriestable (uid TEXT PRIMARY KEY, name BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE typestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE customtypestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE recordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE, lastaccess LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, attachmentname blob, attachmentnamepasskey blob, viewcounter INTEGER, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::reset " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Clears new and edited on categories changed at or before last.
     */
    @Override
    public boolean purgeAllNewEditedCategories(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("UPDATE categoriestable SET edited = 'false', new = 'false'  WHERE (edited = 'true'  OR new = 'true')  AND lastUpdate  <= "
                        + last + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllNewEditedCategories " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Soft-deletes a category by uid, with lastUpdate set to now in the SQL text. Records pointing
     * at it keep their categoryuid, and the list queries then show them as Unfiled, because their
     * joins skip deleted categories.
     */
    @Override
    public boolean deleteCategory(PasswordRecord category) {
        boolean ok = false;
        if (connection != null) {
            String query = "UPDATE categoriestable SET deleted ='true', lastUpdate = "
                    + Calendar.getInstance().getTime().getTime() + " ";
            try {
                PreparedStatement st = connection.prepareStatement(query + "WHERE uid = ?");
                st.setString(1, String.valueOf(category.uid));
                st.execute();
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteCategory " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Writes the object's viewCounter plus one, not the stored counter plus one, and sets
     * lastaccess to now; the object itself is not changed. Example: viewCounter 4 stores 5, and
     * calling again with the same object stores 5 again. Only exactly one updated row returns
     * true.
     */
    @Override
    public boolean updateCounterViewRecord(FullRecord record) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE recordstable SET viewcounter ="
                        + (record.viewCounter + 1) + " ,lastaccess = " + Calendar.getInstance().getTime().getTime()
                        + " WHERE uid = ?");
                st.setString(1, String.valueOf(record.getUid()));
                st.execute();
                int updated = st.getUpdateCount();
                if (updated != 1) {
                    st.close();
                    new StringBuilder("DbMaster::updateCounterViewRecord updated ").append(updated)
                            .append(" record");
                } else {
                    st.close();
                    ok = true;
                }
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::updateCounterViewRecord " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps the type now and marks it new before inserting into typestable.
     */
    @Override
    public boolean insertType(PasswordEntry type) {
        return insertTypeRow(type, false, false);
    }

    /**
     * Copies all categories, deleted ones included, into categoriestabletmp, with names ciphered
     * by the given password and flags and lastUpdate kept. Needs createTmp first, and stops at the
     * first failing row with false.
     */
    @Override
    public boolean copyCategoriesToTmp(String password) {
        if (connection != null) {
            for (PasswordRecord category : loadAllCategories()) {
                try {
                    PreparedStatement st = connection.prepareStatement("INSERT INTO categoriestabletmp( uid,name,deleted,new,edited,lastUpdate)  VALUES (?, ?, ?, ?, ?, ?) ");
                    st.setString(1, String.valueOf(category.uid));
                    st.setString(2, String.valueOf(category.name.encrypt(password)));
                    st.setString(3, String.valueOf(category.isDeleted()));
                    st.setString(4, String.valueOf(category.isNew()));
                    st.setString(5, String.valueOf(category.isEdited()));
                    st.setLong(6, category.getLastUpdate().getTime());
                    st.execute();
                    st.close();
                } catch (SQLException ex) {
                    LogFacade.errorDefault("DbMaster::_copyCategories2Tmp " + ex.getMessage());
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first sync row whose deviceid2 equals the given id, or null when none matches or
     * the query fails. A null id is searched as the text null.
     */
    @Override
    public SyncInfo findSyncroByRemoteUid(String deviceid) {
        SyncInfo syncro;
        try {
            PreparedStatement st = connection.prepareStatement("select * from syncrotable WHERE deviceid2 = ?");
            st.setString(1, String.valueOf(deviceid));
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                syncro = readSyncro(rs);
                new StringBuilder("DbMaster::findSyncroByRemoteUid ").append(syncro != null ? syncro.toString() : null);
            } else {
                syncro = null;
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findSyncroByRemoteUid " + ex.getMessage());
            syncro = null;
        }
        return syncro;
    }

    /**
     * Creates all seven live tables for a new database. If any table already exists, the call
     * fails with a logged SQLException and keeps the tables created before it.
     */
    @Override
    public boolean create() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("CREATE TABLE categoriestable (uid TEXT PRIMARY KEY, name BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE typestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE customtypestable (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE databaseinfotable (databasename TEXT PRIMARY KEY, version INTEGER, email BLOB, password BLOB, datecreated LONG, username TEXT, userid TEXT, deviceid TEXT, portServer INTEGER, portClient INTEGER, hostClient TEXT,a1 BLOB ,a2 BLOB ,a3 BLOB ,a4 BLOB );");
                st.execute("CREATE TABLE recordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE, lastaccess LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, attachmentname blob, attachmentnamepasskey blob, viewcounter INTEGER, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE syncrotable (version INTEGER, dateLastSyncro LONG, username1 TEXT, deviceid1 TEXT, username2 TEXT, deviceid2 TEXT, portClient INTEGER, hostClient TEXT );");
                st.execute("CREATE TABLE importexporttable (version INTEGER, dateLastImportExport LONG, username1 TEXT, deviceid1 TEXT, export BOOLEAN, numRecords INTEGER, numCategories INTEGER, numTypes INTEGER, numCustomTypes INTEGER, numSyncro INTEGER, numImportExport INTEGER, error INTEGER );");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::create " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Clears new and edited on standard types changed at or before last.
     */
    @Override
    public boolean purgeAllNewEditedTypes(long last) {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("UPDATE typestable SET edited = 'false', new = 'false'  WHERE (edited = 'true'  OR new = 'true')  AND lastUpdate <= "
                        + last + " ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::purgeAllNewEditedTypes " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Soft-deletes a record: value10 becomes the current time as text, lastUpdate becomes now and
     * deleted is set, and the caller's object receives the same value10 and lastUpdate. When
     * hasCustomField is set, the record's custom type is soft-deleted too. new and edited are left
     * as stored.
     */
    @Override
    public boolean deleteRecord(FullRecord record) {
        boolean ok = false;
        if (connection != null) {
            try {
                PreparedStatement st = connection.prepareStatement("UPDATE recordstable SET deleted ='true', value10 = ?"
                        + ", lastUpdate = ?  WHERE uid = ?");
                String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY)
                        .format(Calendar.getInstance().getTime());
                record.value10 = new EncryptedField(stringDate);
                record.setLastUpdate(Calendar.getInstance().getTime());
                st.setString(1, String.valueOf(record.value10.encrypt()));
                st.setLong(2, record.getLastUpdate().getTime());
                st.setString(3, String.valueOf(record.getUid()));
                st.execute();
                st.close();
                // The second update reuses the record's lastUpdate, so both rows carry the same
                // stamp, and getCustomTypesUpdatedSince reports the custom type at the same cutoff
                // as getAllFullRecords sees the record change.
                if (record.hasCustomField) {
                    PreparedStatement customSt = connection.prepareStatement("UPDATE customtypestable SET deleted ='true', lastUpdate = "
                            + record.getLastUpdate().getTime() + "  WHERE uid = ?");
                    customSt.setString(1, String.valueOf(record.customTypeUid));
                    customSt.execute();
                    customSt.close();
                }
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteRecord " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps the type now and marks it new before inserting into customtypestable.
     */
    @Override
    public boolean insertCustomType(PasswordEntry type) {
        return insertTypeRow(type, true, false);
    }

    /**
     * Finds a category by comparing cipher text: the given name is encrypted, and the result must
     * equal the stored name text exactly, so a match needs encrypt to give the same text for the
     * same name. Deleted categories can match. The first row found is returned, or null.
     */
    @Override
    public PasswordRecord findCategoryByName(String name) {
        EncryptedField nameCat = new EncryptedField(name);
        PasswordRecord category = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from categoriestable where name = ?");
            st.setString(1, String.valueOf(nameCat.encrypt()));
            ResultSet rs = st.executeQuery();
            category = rs.next() ? readCategory(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findCategoryByName " + ex.getMessage());
        }
        return category;
    }

    /**
     * Returns standard types whose lastUpdate is at or after last, deleted ones included, so
     * soft-deletes since the cutoff are reported too. The bound is inclusive: a row stamped
     * exactly at last is returned here and is also reached by the purge methods, which use <=.
     */
    @Override
    public List<PasswordEntry> getTypesUpdatedSince(long last) {
        List<PasswordEntry> types = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from typestable WHERE lastUpdate >= " + last + " ");
            while (rs.next()) {
                types.add(readType(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return types;
    }

    /**
     * Creates the six tmp tables that the re-keying copies fill; importexporttable has no tmp
     * copy. Any tmp table left from an earlier run makes this fail, so dropTmp has to clear it
     * first.
     */
    @Override
    public boolean createTmp() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("CREATE TABLE categoriestabletmp (uid TEXT PRIMARY KEY, name BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE typestabletmp (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE customtypestabletmp (uid TEXT PRIMARY KEY, name BLOB, iconid INTEGER, mask INTEGER, field1 BLOB, field2 BLOB, field3 BLOB, field4 BLOB, field5 BLOB, field6 BLOB, field7 BLOB, field8 BLOB, field9 BLOB, field10 BLOB, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE databaseinfotabletmp (databasename TEXT PRIMARY KEY, version INTEGER, email BLOB, password BLOB, datecreated LONG, username TEXT, userid TEXT, deviceid TEXT, portServer INTEGER, portClient INTEGER, hostClient TEXT,a1 BLOB ,a2 BLOB ,a3 BLOB ,a4 BLOB );");
                st.execute("CREATE TABLE recordstabletmp (uid TEXT PRIMARY KEY, duid LONG UNIQUE, lastaccess LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, attachmentname blob, attachmentnamepasskey blob, viewcounter INTEGER, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("CREATE TABLE syncrotabletmp (version INTEGER, dateLastSyncro LONG, username1 TEXT, deviceid1 TEXT, username2 TEXT, deviceid2 TEXT, portClient INTEGER, hostClient TEXT );");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::create_tmp " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Soft-deletes a standard type.
     */
    @Override
    public boolean deleteType(PasswordEntry type) {
        return deleteTypeRow(type, false);
    }

    /**
     * Finds a category by uid, deleted or not, with its name decrypted.
     */
    @Override
    public PasswordRecord findCategoryByUid(String uid) {
        PasswordRecord category = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from categoriestable where uid = ?");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            category = rs.next() ? readCategory(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findCategoryByUid " + ex.getMessage());
        }
        return category;
    }

    /**
     * Returns custom types whose lastUpdate is at or after last, deleted ones included.
     */
    @Override
    public List<PasswordEntry> getCustomTypesUpdatedSince(long last) {
        List<PasswordEntry> types = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from customtypestable WHERE lastUpdate >= " + last + " ");
            while (rs.next()) {
                types.add(readType(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return types;
    }

    /**
     * Drops all seven live tables; IF EXISTS lets it succeed on a partly created database.
     */
    @Override
    public boolean drop() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("DROP TABLE IF EXISTS categoriestable");
                st.execute("DROP TABLE IF EXISTS typestable");
                st.execute("DROP TABLE IF EXISTS customtypestable");
                st.execute("DROP TABLE IF EXISTS databaseinfotable");
                st.execute("DROP TABLE IF EXISTS recordstable");
                st.execute("DROP TABLE IF EXISTS syncrotable");
                st.execute("DROP TABLE IF EXISTS importexporttable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::drop " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Soft-deletes a custom type.
     */
    @Override
    public boolean deleteCustomType(PasswordEntry type) {
        return deleteTypeRow(type, true);
    }

    /**
     * Finds a category by uid only when it is not marked deleted.
     */
    @Override
    public PasswordRecord findActiveCategoryByUid(String uid) {
        PasswordRecord category = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from categoriestable where uid = ?"
                    + " AND deleted = 'false'");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            category = rs.next() ? readCategory(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findCategoryByUid " + ex.getMessage());
        }
        return category;
    }

    /**
     * Returns categories whose lastUpdate is at or after last, deleted ones included.
     */
    @Override
    public List<PasswordRecord> getCategoriesUpdatedSince(long last) {
        List<PasswordRecord> categories = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from categoriestable WHERE lastUpdate >= " + last + " ");
            while (rs.next()) {
                categories.add(readCategory(rs));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllCategories " + ex.getMessage());
        }
        return categories;
    }

    /**
     * Drops every tmp table, including importexporttabletmp, which createTmp does not make; IF
     * EXISTS lets repeated calls succeed.
     */
    @Override
    public boolean dropTmp() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("DROP TABLE IF EXISTS categoriestabletmp");
                st.execute("DROP TABLE IF EXISTS typestabletmp");
                st.execute("DROP TABLE IF EXISTS customtypestabletmp");
                st.execute("DROP TABLE IF EXISTS databaseinfotabletmp");
                st.execute("DROP TABLE IF EXISTS recordstabletmp");
                st.execute("DROP TABLE IF EXISTS syncrotabletmp");
                st.execute("DROP TABLE IF EXISTS importexporttabletmp");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::drop_tmp " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps now and marks edited before updating a standard type.
     */
    @Override
    public boolean updateType(PasswordEntry type) {
        return updateTypeRow(type, false, false);
    }

    /**
     * Uses the same cipher-text match as findCategoryByName, but searches typestable only; custom
     * types are not searched.
     */
    @Override
    public PasswordEntry findTypeByName(String name) {
        EncryptedField nameType = new EncryptedField(name);
        PasswordEntry type = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from typestable where name = ?");
            st.setString(1, String.valueOf(nameType.encrypt()));
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                type = readType(rs);
                new StringBuilder("DbMaster::findTypeByName ").append(type != null ? type.toString() : null);
            } else {
                type = null;
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findTypeByName " + ex.getMessage());
        }
        return type;
    }

    // replaces the live tables with the re-ciphered tmp copies
    @Override
    public boolean replaceTablesWithTmp() {
        // Drops five live tables and renames their tmp copies into place. syncrotable is kept, and
        // syncrotabletmp is left for dropTmp. Run this only after createTmp and all five copy
        // steps succeeded, since the live tables are gone after the drops. Each statement takes
        // effect on its own, so an error partway leaves the earlier drops and renames done.
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("DROP TABLE IF EXISTS categoriestable");
                st.execute("DROP TABLE IF EXISTS typestable");
                st.execute("DROP TABLE IF EXISTS customtypestable");
                st.execute("DROP TABLE IF EXISTS databaseinfotable");
                st.execute("DROP TABLE IF EXISTS recordstable");
                st.execute(" ALTER TABLE categoriestabletmp RENAME TO categoriestable");
                st.execute(" ALTER TABLE typestabletmp RENAME TO typestable");
                st.execute(" ALTER TABLE customtypestabletmp RENAME TO customtypestable");
                st.execute(" ALTER TABLE databaseinfotabletmp RENAME TO databaseinfotable");
                st.execute(" ALTER TABLE recordstabletmp RENAME TO recordstable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::drop " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Stamps now and marks edited before updating a custom type.
     */
    @Override
    public boolean updateCustomType(PasswordEntry type) {
        return updateTypeRow(type, true, false);
    }

    /**
     * Finds a standard type by uid, deleted or not.
     */
    @Override
    public PasswordEntry findTypeByUid(String uid) {
        PasswordEntry type = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from typestable where uid = ?");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            type = rs.next() ? readType(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findTypeByUid " + ex.getMessage());
        }
        return type;
    }

    /**
     * Rebuilds databaseinfotable in the current shape: the old table is renamed aside, a new one
     * is created, rows are copied with version forced to 3, and the old table is dropped. The old
     * passwordcrib column fills email, and the stamp columns a1 to a4 start as empty strings.
     * upgradeRecordsTableFrom3To4 then raises the version to 4.
     */
    public boolean upgradeInfoTableFrom3To4() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute(" ALTER TABLE databaseinfotable RENAME TO databaseinfotable_tmp");
                st.execute("CREATE TABLE databaseinfotable (databasename TEXT PRIMARY KEY, version INTEGER, email BLOB, password BLOB, datecreated LONG, username TEXT, userid TEXT, deviceid TEXT, portServer INTEGER, portClient INTEGER, hostClient TEXT,a1 BLOB ,a2 BLOB ,a3 BLOB ,a4 BLOB );");
                st.execute("INSERT INTO databaseinfotable ( databasename,version,email,password,datecreated,username,userid,deviceid,portServer,portClient,hostClient,a1,a2,a3,a4)  SELECT databasename,3,passwordcrib,password,datecreated,username,userid,deviceid,portServer,portClient,hostClient,'','','',''  FROM databaseinfotable_tmp ");
                st.execute("DROP TABLE IF EXISTS databaseinfotable_tmp");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::upgradeDBFrom3To4 " + ex.getMessage());
            }
        }
        return ok;
    }

    @Override
    public PasswordEntry findActiveTypeByUid(String uid) {
        PasswordEntry type = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from typestable where uid = ?"
                    + " AND deleted = 'false'");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            type = rs.next() ? readType(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findActiveTypeByUid " + ex.getMessage());
        }
        return type;
    }

    /**
     * Recreates recordstable with the current column list and copies the rows across with SELECT
     * *, which needs the old table to have the same 26 columns in the same order. The old table is
     * parked under the name recordstabletmp, so a leftover re-keying table of that name makes the
     * rename fail. Finally sets version 4 on the info row.
     */
    public boolean upgradeRecordsTableFrom3To4() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute(" ALTER TABLE recordstable RENAME TO recordstabletmp");
                st.execute("CREATE TABLE recordstable (uid TEXT PRIMARY KEY, duid LONG UNIQUE, lastaccess LONG, categoryuid TEXT, typeuid TEXT, value1 BLOB, value2 BLOB, value3 BLOB, value4 BLOB, value5 BLOB, value6 BLOB, value7 BLOB, value8 BLOB, value9 BLOB, value10 BLOB, notes BLOB, hascustomfield BOOL, customtypeuid TEXT, flags INTEGER, attachmentname blob, attachmentnamepasskey blob, viewcounter INTEGER, deleted BOOLEAN, new BOOLEAN, edited BOOLEAN, lastUpdate datetime);");
                st.execute("INSERT INTO recordstable SELECT *  FROM recordstabletmp");
                st.execute("UPDATE databaseinfotable SET version = 4 ");
                st.execute("DROP TABLE IF EXISTS recordstabletmp");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::upgradeDBFrom3To4 " + ex.getMessage());
            }
        }
        return ok;
    }

    @Override
    public PasswordEntry findCustomTypeByUid(String uid) {
        PasswordEntry type = null;
        try {
            PreparedStatement st = connection.prepareStatement("select * from customtypestable where uid = ?");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            type = rs.next() ? readType(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findCustomTypeByUid " + ex.getMessage());
        }
        return type;
    }

    /**
     * Drops the import/export history, recreates the table empty and sets version 5, so all
     * earlier import/export rows are lost.
     */
    public boolean upgradeDbFrom4To5() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.execute("DROP TABLE IF EXISTS importexporttable");
                st.execute("CREATE TABLE importexporttable (version INTEGER, dateLastImportExport LONG, username1 TEXT, deviceid1 TEXT, export BOOLEAN, numRecords INTEGER, numCategories INTEGER, numTypes INTEGER, numCustomTypes INTEGER, numSyncro INTEGER, numImportExport INTEGER, error INTEGER );");
                st.execute("UPDATE databaseinfotable SET version = 5 ");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::upgradeDBFrom4o5 " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Finds a record by uid, deleted or not, decrypted through readRecord and without category or
     * type names. Returns null when it is absent or on failure.
     */
    @Override
    public FullRecord findRecord(String uid) {
        FullRecord record;
        try {
            PreparedStatement st = connection.prepareStatement("select * from recordstable WHERE uid = ?");
            st.setString(1, String.valueOf(uid));
            ResultSet rs = st.executeQuery();
            record = rs.next() ? readRecord(rs) : null;
            rs.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::findRecord " + ex.getMessage());
            record = null;
        }
        return record;
    }

    /**
     * Returns all records, deleted ones included, decrypted and with category and type names.
     */
    @Override
    public List<FullRecord> getAllFullRecords() {
        return loadAllFullRecords(true);
    }

    /**
     * Returns the record list with every value, note and name as stored cipher text, through
     * readRecordRaw.
     */
    @Override
    public List<FullRecord> getAllFullRecordsCiphered() {
        return loadAllFullRecordsCiphered();
    }

    /**
     * Returns records not marked deleted, decrypted and with category and type names.
     */
    @Override
    public List<FullRecord> getAllFullRecordsExcludingDeleted() {
        return loadAllFullRecords(false);
    }

    /**
     * Reads only the version column of the first info row into a fresh BackupHeader. Returns null
     * when the table is empty or the query fails, which includes a database without
     * databaseinfotable.
     */
    public BackupHeader readHeader() {
        try {
            BackupHeader info = new BackupHeader();
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select version FROM databaseinfotable");
            if (rs.next()) {
                try {
                    info.version = rs.getInt(1);
                } catch (SQLException er) {
                    LogFacade.errorDefault("DbMaster::getInfo " + er.getMessage());
                    info = null;
                }
            } else {
                info = null;
            }
            rs.close();
            st.close();
            return info;
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::readInfo " + er.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole first databaseinfotable row through readDatabaseInfoRow, decrypting email,
     * password and stamps. Returns null when there is no row or the read fails. copyInfoToTmp uses
     * it as the source for the re-keyed info row.
     */
    @Override
    public BackupHeader getSyncro() {
        BackupHeader info;
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from databaseinfotable");
            if (rs.next()) {
                info = readDatabaseInfoRow(rs);
                rs.close();
                st.close();
            } else {
                rs.close();
                st.close();
                info = null;
            }
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::readInfo " + er.getMessage());
            info = null;
        }
        return info;
    }

    /**
     * Reads only the stamp columns a1 to a4 of the first info row. Returns null when the table is
     * empty or on failure.
     */
    @Override
    public BackupHeader readInAppInfo() {
        BackupHeader info;
        try {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("select * from databaseinfotable");
            if (rs.next()) {
                info = readInAppInfoRow(rs);
                rs.close();
                st.close();
            } else {
                rs.close();
                st.close();
                info = null;
            }
        } catch (SQLException er) {
            LogFacade.errorDefault("DbMaster::readInAppInfo " + er.getMessage());
            info = null;
        }
        return info;
    }

    /**
     * Hard-deletes every sync row, whatever its fields hold.
     */
    @Override
    public boolean deleteAllSyncro() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM syncrotable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteAllSyncro " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Hard-deletes every record regardless of flags; unlike purgeAllDeletedRecords, no cutoff
     * applies.
     */
    @Override
    public boolean deleteAllRecords() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM recordstable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteAllRecord " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Hard-deletes every standard type regardless of flags.
     */
    @Override
    public boolean deleteAllTypes() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM typestable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteAllTypes " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Hard-deletes every custom type regardless of flags.
     */
    @Override
    public boolean deleteAllCustomTypes() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM customtypestable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteAllCustomTypes " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Hard-deletes every category regardless of flags.
     */
    @Override
    public boolean deleteAllCategories() {
        boolean ok = false;
        if (connection != null) {
            try {
                Statement st = connection.createStatement();
                st.executeUpdate("DELETE FROM categoriestable");
                st.close();
                ok = true;
            } catch (SQLException ex) {
                LogFacade.errorDefault("DbMaster::deleteAllTypes " + ex.getMessage());
            }
        }
        return ok;
    }

    /**
     * Returns active standard types, decrypted and sorted case-insensitively by name. A type whose
     * name or name value is null compares as equal to any other.
     */
    @Override
    public List<PasswordEntry> getAllActiveTypes() {
        List<PasswordEntry> listReturn = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet types = st.executeQuery("select * from typestable where deleted = 'false'");
            while (types.next()) {
                listReturn.add(readType(types));
            }
            types.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        Collections.sort(listReturn, new Comparator<PasswordEntry>() {
            @Override
            public int compare(PasswordEntry type1, PasswordEntry type2) {
                int value;
                try {
                    value = type1.name.value.compareToIgnoreCase(type2.name.value);
                } catch (Exception ex) {
                    LogFacade.errorDefault("DbMaster::getAllActiveTypes " + ex.getMessage());
                    value = 0;
                }
                return value;
            }
        });
        return listReturn;
    }

    /**
     * Returns active standard types with the stored cipher text, unsorted.
     */
    @Override
    public List<PasswordEntry> getAllActiveTypesCiphered() {
        List<PasswordEntry> listReturn = new ArrayList<>();
        try {
            Statement st = connection.createStatement();
            ResultSet types = st.executeQuery("select * from typestable where deleted = 'false'");
            while (types.next()) {
                listReturn.add(readTypeRaw(types));
            }
            types.close();
            st.close();
        } catch (SQLException ex) {
            LogFacade.errorDefault("DbMaster::getAllTypes " + ex.getMessage());
        }
        return listReturn;
    }
}
