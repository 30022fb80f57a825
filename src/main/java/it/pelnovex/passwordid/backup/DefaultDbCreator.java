/*
 * Builds a fresh default password database through one DataStore. createDatabase drops and
 * recreates the tables, then writes a header row, twenty record types, ten categories and a few
 * sample records, in that order. Each stage runs only while every earlier stage has reported
 * success, and a failure is logged and returned as false. createSampleRecords reads back the types
 * and categories written just before it, so it needs createRecordTypes and addCategories to have
 * run first on the same store.
 */
package it.pelnovex.passwordid.backup;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.utils.DeviceInfo;
import it.pelnovex.passwordid.utils.IdGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state of its own beyond the store reference. Each public method writes straight through
 * it, so calling a method twice inserts its rows twice.
 */
public class DefaultDbCreator {

    /**
     * Public and reassignable; every method reads it at call time, so replacing it sends later
     * inserts to the new store. A null here surfaces as a NullPointerException at the first store
     * call.
     */
    public DataStore database;

    /**
     * Stores the reference as given; nothing is created or opened until a method is called.
     */
    public DefaultDbCreator(DataStore database) {
        this.database = database;
    }

    /**
     * add default categories
     * @return always true
     */
    public boolean addCategories(){

        // One variable is reused, but each block builds a new PasswordRecord, so every
        // insertCategory call receives its own object.
        PasswordRecord categoria;

        categoria = new PasswordRecord();
        // The ten fixed uids run from FFFFFFFFFFFFFFF1 to FFFFFFFFFFFFFFFA, changing only in the
        // last hex digit. They cannot collide with the type uids, which count up from
        // 0000000000000001.
        categoria.uid = "FFFFFFFFFFFFFFF1";
        categoria.name = new EncryptedField("Business");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF2";
        categoria.name = new EncryptedField("Drivers");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF3";
        categoria.name = new EncryptedField("Forum");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF4";
        categoria.name = new EncryptedField("Giochi");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF5";
        categoria.name = new EncryptedField("Lavoro");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF6";
        categoria.name = new EncryptedField("Personale");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF7";
        categoria.name = new EncryptedField("Servizi");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF8";
        categoria.name = new EncryptedField("Shopping");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFF9";
        categoria.name = new EncryptedField("Supporto");
        database.insertCategory(categoria);

        categoria = new PasswordRecord();
        categoria.uid = "FFFFFFFFFFFFFFFA";
        categoria.name = new EncryptedField("Sviluppo");
        database.insertCategory(categoria);

        // The insertCategory results are not read, so the outcome seen by createDatabase does not
        // depend on them.
        return true;
        
    }

    /**
     * create default databse
     * @param passwordFrase
     * @param backupPassword
     * @param username
     * @return if success return true
     */
    public final boolean createDatabase(String passwordFrase, String backupPassword, String username) {

        // The initial true is overwritten at once by the result of drop.
        boolean success = true;

        //drop database
        success = database.drop();
        // Once success turns false it stays false, and every later check logs its own label too. A
        // failed drop therefore logs its message and then the message of each of the five later
        // stages, six lines in all.
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE DROP DATABASE");

        // Tables are created only after a successful drop. A failed drop leaves the existing
        // tables untouched.
        if(success){
            //create tables
            success = database.create();
        }
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE CREATE TABLES");

        //save info
        if(success){
            // The header is a single row carrying the database name, format version, encrypted
            // credentials, a device id and the four change stamps.
            BackupHeader bi = new BackupHeader();
            bi.databaseName = "Passwords.db";
            bi.version = 5;
            // The username argument is stored in the email field and the backup password in the
            // password field, both wrapped as EncryptedField.
            bi.email = new EncryptedField(username);
            bi.password = new EncryptedField(backupPassword);
            bi.dateCreated = new Date();
            // The header's username field receives the device model from DeviceInfo, and userId
            // receives the passwordFrase argument unchanged.
            bi.username = DeviceInfo.getDeviceModel();
            bi.userId = passwordFrase;
            // generateNumericCode must run before numericCode is read. A new generator is made
            // here, so each created database gets the code from its own call.
            IdGenerator idGen = new IdGenerator();
            idGen.generateNumericCode();
            bi.deviceId = idGen.numericCode;
            // Server and client ports are both set to 4445, and the client host is fixed as well,
            // so any change of endpoint must be made here.
            bi.portServer = 4445;
            bi.portClient = 4445;
            bi.hostClient = "10.0.2.2";
            // The stamp format uses Locale.ITALY, so its text does not depend on the device
            // locale. createSampleRecords formats with the default locale instead.
            SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ITALY);
            String nowDate = df.format(Calendar.getInstance(  ).getTime());
            // All four stamps get the same formatted time with one "0" character appended after
            // the seconds, so they start equal.
            bi.newStamp = new EncryptedField(nowDate + "0" );
            bi.editedStamp = new EncryptedField(nowDate + "0" );
            bi.deletedStamp = new EncryptedField(nowDate + "0" );
            bi.lastUpdateStamp = new EncryptedField(nowDate + "0" );
            // Only insertInfo decides whether this stage succeeded. Every field is filled above,
            // so there is no partial header.
            success = database.insertInfo(bi);
        }
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE CREATE INFO TABLE");

        //save types
        if(success) success = createRecordTypes();
        // createRecordTypes returns false on its first failed insert. The types inserted before
        // that failure stay in the store.
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE CREATE TYPE TABLE");

        //save categories
        if(success) success = addCategories();
        // addCategories returns true on every path, so success is unchanged by this stage. This
        // message appears only when an earlier stage has already failed.
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE CREATE CATEGORY TABLE");

        //add samples records
        if(success) success = createSampleRecords();
        // createSampleRecords also returns true on every path, so success is decided by the header
        // and type stages. On a full run the caller gets true.
        if(!success) LogFacade.errorDefault("CreaDefaultDbV5:creaDB - ERRORE CREATE SAMPLE RECORDS");

        // False means at least one stage failed. The store may still hold the rows written before
        // that point.
        return success;
    }

    /**
     * Inserts twenty record types with uids 0000000000000001 to 0000000000000014, each guarded by
     * the result of the one before. After the first failed insert the rest are skipped and false
     * is returned.
     */
    public boolean createRecordTypes() {

        PasswordEntry type;

        boolean success = true;

///////////////////
// BASE
////////////////////
        //BANK
        type = new PasswordEntry();
        // Each type sets a display name, iconId, mask, column labels starting at field1 and the
        // label "Date Mod" in field10. Fields between the last label and field10 are left as
        // PasswordEntry's constructor sets them.
        type.uid  = "0000000000000001";
        type.name = new EncryptedField("Bank Accts");
        type.iconId = 2; //bank
        type.mask = 128;
        type.field1 = new EncryptedField("Description");
        type.field2 = new EncryptedField("Account #");
        type.field3 = new EncryptedField("PIN");
        type.field4 = new EncryptedField("Name");
        type.field5 = new EncryptedField("Branch");
        type.field6 = new EncryptedField("Phone #");
        type.field10 = new EncryptedField("Date Mod");
        // The first insert runs unconditionally; its result gates all the blocks below.
        success = database.insertType(type);

        //BIRTHDAYS
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000002";
            type.name = new EncryptedField("Birthdays");
            type.iconId = 23;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Date");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //CALLING CARDS
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000003";
            type.name = new EncryptedField("Calling Cards");
            type.iconId = 11;
            type.mask = 128;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Access Number");
            type.field3 = new EncryptedField("PIN");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //CLOTHES SIZE
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000004";
            type.name = new EncryptedField("Clothes Size");
            type.iconId = 29;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Shirt Size");
            type.field3 = new EncryptedField("Pant Size");
            type.field4 = new EncryptedField("Shoe Size");
            type.field5 = new EncryptedField("Dress Size");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //COMBINATION
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000005";
            type.name = new EncryptedField("Combinations");
            type.iconId = 22;
            type.mask = 256;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Code");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //DOMAINS
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000006";
            type.name = new EncryptedField("Domains");
            type.iconId = 3;
            type.mask = 768;
            type.field1 = new EncryptedField("Domain Name");
            type.field2 = new EncryptedField("Registrar");
            type.field3 = new EncryptedField("Expires");
            type.field4 = new EncryptedField("Host");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //EMAIL
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000007";
            type.name = new EncryptedField("Email Accts");
            type.iconId = 18;
            type.mask = 128;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Username");
            type.field3 = new EncryptedField("Password");
            type.field4 = new EncryptedField("POP3 Host");
            type.field5 = new EncryptedField("SMTP Host");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //EMERGENCY INFO
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000008";
            type.name = new EncryptedField("Emergency Info");
            type.iconId = 17;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Phone #");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //FREQUENT FLYER
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000009";
            type.name = new EncryptedField("Frequent Flyer");
            type.iconId = 16;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Number");
            type.field3 = new EncryptedField("Name");
            type.field4 = new EncryptedField("Date");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //IDENTIFICATION
        if(success){
            type = new PasswordEntry();
            // Uids continue in hexadecimal, so the tenth type is A. createSampleRecords parses
            // uids base 16, which turns this one into 10.
            type.uid = "000000000000000A";
            type.name = new EncryptedField("Identification");
            type.iconId = 24;
            type.mask = 256;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Number");
            type.field3 = new EncryptedField("Name");
            type.field4 = new EncryptedField("Date");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //INSURANCE
        if(success){
            type = new PasswordEntry();
            type.uid = "000000000000000B";
            type.name = new EncryptedField("Insurance");
            type.iconId = 34;
            type.mask = 256;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Policy #");
            type.field3 = new EncryptedField("Group #");
            type.field4 = new EncryptedField("Insured");
            type.field5 = new EncryptedField("Date");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //MEMBERSHIP
        if(success){
            type = new PasswordEntry();
            type.uid = "000000000000000C";
            type.name = new EncryptedField("Memberships");
            type.iconId = 35;
            type.mask = 256;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Account #");
            type.field3 = new EncryptedField("Name");
            type.field4 = new EncryptedField("Date");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //PHONE NUMBER
        if(success){
            type = new PasswordEntry();
            type.uid = "000000000000000D";
            type.name = new EncryptedField("Phone Numbers");
            type.iconId = 32;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Phone #");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //PRESCRIPTIONS
        if(success){
            type = new PasswordEntry();
            type.uid = "000000000000000E";
            type.name = new EncryptedField("Prescriptions");
            type.iconId = 9;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("RX#");
            type.field3 = new EncryptedField("Name");
            type.field4 = new EncryptedField("Doctor");
            type.field5 = new EncryptedField("Pharmacy");
            type.field6 = new EncryptedField("Phone #");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //SERIAL NUMBERS
        if(success){
            type = new PasswordEntry();
            type.uid = "000000000000000F";
            type.name = new EncryptedField("Serial Numbers");
            type.iconId = 10;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Serial #");
            type.field3 = new EncryptedField("Purchase Date");
            type.field4 = new EncryptedField("Reseller");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //VEHICLE
        if(success){
            type = new PasswordEntry();
            // After 000000000000000F the next uid is 0000000000000010, which parses base 16 to 16,
            // not 10.
            type.uid = "0000000000000010";
            type.name = new EncryptedField("Vehicle");
            type.iconId = 21;
            type.mask = 0;
            type.field1 = new EncryptedField("Make/Model");
            type.field2 = new EncryptedField("Lic Plate No");
            type.field3 = new EncryptedField("Vin");
            type.field4 = new EncryptedField("Insurance");
            type.field5 = new EncryptedField("Year");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //VEHICLE INFO
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000011";
            type.name = new EncryptedField("Vehicle Info");
            type.iconId = 14;
            type.mask = 0;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Lic Plate");
            type.field3 = new EncryptedField("Vin");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //VISA
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000012";
            type.name = new EncryptedField("Visa");
            type.iconId = 14;
            type.mask = 288;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Card #");
            type.field3 = new EncryptedField("Exp Date");
            type.field4 = new EncryptedField("Name");
            type.field5 = new EncryptedField("PIN");
            type.field6 = new EncryptedField("Bank");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //VOICE MAIL
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000013";
            type.name = new EncryptedField("Voice Mail");
            type.iconId = 15;
            type.mask = 288;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Access #");
            type.field3 = new EncryptedField("PIN");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        //WEB
        if(success){
            type = new PasswordEntry();
            type.uid = "0000000000000014";
            type.name = new EncryptedField("Web Logins");
            type.iconId = 21;
            type.mask = 128;
            type.field1 = new EncryptedField("Description");
            type.field2 = new EncryptedField("Username");
            type.field3 = new EncryptedField("Password");
            type.field4 = new EncryptedField("URL");
            type.field10 = new EncryptedField("Date Mod");
            success = database.insertType(type);
        }

        // The value comes from the last insert attempted, so it is true only if all twenty inserts
        // succeeded.
        return success;
    }

    /**
     * Creates up to six example records by pairing categories with types as the store returns
     * them. Each record gets a fresh uid, values picked by the numeric value of its type uid, and
     * a timestamp in value10.
     */
    public final boolean createSampleRecords() {
        PasswordEntry type;
        PasswordRecord category;
        FullRecord record;

        //LOAD LIST
        List<PasswordEntry> typeList = database.getAllActiveTypes();
        // Both lists come from the store, so only rows written by the earlier stages, or already
        // present, are used. An empty list gives no records.
        List<PasswordRecord> categoryList = database.getAllActiveCategories();

        // at most this many sample records are created
        int maxNum = 6;

        // Categories form the outer loop and types the inner, so every type is paired with the
        // first category before the second category is reached.
        for (int i=0; i<categoryList.size(); i++) {
            for (int j=0; j<typeList.size(); j++) {

                type = typeList.get(j);
                String typeUid = type.uid;

                // The category is fetched inside the inner loop, but it depends only on i, so it
                // stays the same for a whole pass of types.
                category = categoryList.get(i);
                String categoryUid  = category.uid;

                // A new formatter and timestamp are built for each record, so records can differ
                // by a second if the loop crosses a second boundary.
                SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String nowDate = df.format(Calendar.getInstance(  ).getTime());

                record = new FullRecord();
                // generateHexCode must run before hexCode and number are read. A new generator per
                // record gives each record its own uid and duid.
                IdGenerator uidGen = new IdGenerator();
                uidGen.generateHexCode();
                // The hex uid is uppercased with the default locale before it is stored, so it
                // matches the uppercase style of the fixed uids.
                record.setUid(uidGen.hexCode.toUpperCase(java.util.Locale.getDefault()));
                record.setDuid(uidGen.number);

                //MY DATA
                record.palmUid = 0;
                // The category and type links use the uid strings read from the lists, so they
                // point at rows that exist in this store.
                record.categoryUid = categoryUid;
                record.typeUid = typeUid;

                // Integer.valueOf reads the type uid as hex, so "0000000000000003" selects
                // case 3; the case numbers follow that value, not the position in
                // typeList.
                switch(Integer.valueOf(typeUid, 16)){
                    case 1: //WEB
                        record.value1 = new EncryptedField("google");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("http://www.google.com");
                        // Slots that a case does not use still get an EncryptedField made with no
                        // argument, so value1 to value9 are assigned on every branch.
                        record.value5 = new EncryptedField();
                        record.value6 = new EncryptedField();
                        record.value7 = new EncryptedField();
                        record.value8 = new EncryptedField();
                        record.value9 = new EncryptedField();
                        break;
                    case 2: //MAIL
                        record.value1 = new EncryptedField("mymail");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("pop3.domain.com");
                        record.value5 = new EncryptedField("552");
                        record.value6 = new EncryptedField("imap.domain.com");
                        record.value7 = new EncryptedField("554");
                        record.value8 = new EncryptedField();
                        record.value9 = new EncryptedField();
                        break;
                    case 3: //BANK
                        record.value1 = new EncryptedField("my bank");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("123456789145");
                        record.value5 = new EncryptedField("ITFA12345678924568745125");
                        record.value6 = new EncryptedField("BICBIC012");
                        record.value7 = new EncryptedField("555-123456");
                        record.value8 = new EncryptedField("9547");
                        record.value9 = new EncryptedField("http://www.mybank.com");
                        break;
                    case 4: //CARD
                        record.value1 = new EncryptedField("mycard");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("http://www.visa.com");
                        record.value5 = new EncryptedField("1234-5678-9871-1458");
                        record.value6 = new EncryptedField("2025-12-31");
                        record.value7 = new EncryptedField("1247");
                        record.value8 = new EncryptedField("9547");
                        record.value9 = new EncryptedField("Bank");
                        break;
                    case 5: //PCHOME
                        record.value1 = new EncryptedField("PC HOME");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("2025-12-31");
                        record.value5 = new EncryptedField("myPCHOME");
                        record.value6 = new EncryptedField();
                        record.value7 = new EncryptedField();
                        record.value8 = new EncryptedField();
                        record.value9 = new EncryptedField();
                        break;
                    case 6: //WLAN
                        record.value1 = new EncryptedField("MY WIFI");
                        record.value2 = new EncryptedField("my sid");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField();
                        record.value5 = new EncryptedField();
                        record.value6 = new EncryptedField();
                        record.value7 = new EncryptedField();
                        record.value8 = new EncryptedField();
                        record.value9 = new EncryptedField();
                        break;
                    // Any uid whose value is outside 1 to 6 gets these generic example
                    // values.
                    default:
                        record.value1 = new EncryptedField("example");
                        record.value2 = new EncryptedField("user");
                        record.value3 = new EncryptedField("password");
                        record.value4 = new EncryptedField("http://www.google.com");
                        record.value5 = new EncryptedField();
                        record.value6 = new EncryptedField();
                        record.value7 = new EncryptedField();
                        record.value8 = new EncryptedField();
                        record.value9 = new EncryptedField();
                        break;
                }

                // value10 takes the formatted creation time, the same column that every type
                // labels "Date Mod".
                record.value10 = new EncryptedField(nowDate);
                record.note = new EncryptedField();
                // No sample record uses a custom field, so hasCustomField is false and
                // customTypeUid is an empty string.
                record.hasCustomField = false;
                record.customTypeUid = "";
                record.flags = 0;
                // Attachment name and passkey are empty EncryptedField objects rather than null,
                // and the view counter starts at 0.
                record.attachmentName = new EncryptedField();
                record.attachmentPasskey = new EncryptedField();
                record.viewCounter = 0;

                // Every record is inserted right after it is built, before maxNum is decremented.
                database.insertRecord(record);

                maxNum--;
                // The count drops once per inserted record and the method returns when it reaches
                // zero. Because types form the inner loop, if there are at least six types, all
                // six records go under the first category, one for each of the first six types in
                // the order getAllActiveTypes returns them.
                if(maxNum==0) return true;
            }
        }

        // Reached only when there are fewer than six category and type pairs. For example, one
        // category with four types inserts four records, leaves maxNum at 2 and returns here;
        // empty lists insert nothing and also return true.
        return true;
    }

}
