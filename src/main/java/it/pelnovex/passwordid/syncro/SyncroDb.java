/*
 * Imports CSV exports into the local store that AppSession opens. There is one public method for
 * each kind of row: sync info, records, categories, types and custom types. Each import reads the
 * header row, then walks the data rows and builds an object from named columns. Every import
 * except the sync-info one looks the object up by uid. It inserts the object when no local copy
 * exists, or passes both copies to a private helper that writes the remote one only when its
 * lastUpdate is strictly later. Each import closes the reader in a finally block and returns the
 * number of local rows the store reports as changed. purgeEditedNewDeleted is a separate cleanup
 * step that runs six store purges.
 */
package it.pelnovex.passwordid.syncro;

import com.csv.CsvTableReader;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class has only static methods and no fields, so every method, helpers included, gets the
 * store again through AppSession instead of receiving it as a parameter.
 */
public final class SyncroDb {
	
	/**
	 * Imports sync rows. Every row goes to insertSyncro with no lookup and no timestamp comparison,
	 * so the count only reflects what insertSyncro reports as saved.
	 */
	public static int syncSyncros(CsvTableReader csvReader ) {
		// totalRemoteSyncro counts every data row read, while totalLocalAligned counts only rows
		// whose insert returned true, so the difference between them is the number of failed
		// inserts.
		int totalRemoteSyncro =0;
		int totalLocalAligned=0;
		// Called once before the loop, because every get below looks a cell up by column name
		// rather than by position.
		csvReader.readHeaders();
		DataStore ds = AppSession.getInstance().openDatabase();
		SyncInfo remoteSyncro ;
		// One formatter serves every row of this call. The pattern expects a four-digit year,
		// month and day, then a space and a 24-hour time with seconds.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ITALY);
		try {
			while (csvReader.readRecord()){
				totalRemoteSyncro++;
				remoteSyncro = new SyncInfo();
				
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric cell.
				// Only IOException is caught below, so such a row ends the import with that
				// exception reaching the caller, after the finally block has closed the reader.
				remoteSyncro.version  = Integer.parseInt(csvReader.get("version"));
				try {
					remoteSyncro.dateLastSyncro = format.parse(csvReader.get("dateLastSyncro"));
				} catch (ParseException e) {
					LogFacade.errorDefault("SyncroDb::sincroSyncro "+ e.getMessage());
					// The other imports fall back to the epoch, but an unreadable date here
					// becomes the moment of the import.
					remoteSyncro.dateLastSyncro = new Date();
				}
				remoteSyncro.username1 = (csvReader.get("username1"));
				remoteSyncro.deviceid1 = (csvReader.get("deviceid1"));
				remoteSyncro.username2  = csvReader.get("username2");
				remoteSyncro.deviceid2 = csvReader.get("deviceid2");
				remoteSyncro.portClient  = Integer.parseInt( csvReader.get("portClient"));
				remoteSyncro.hostClient= csvReader.get("hostClient");
				
				// Importing the same file twice calls insertSyncro again for every row, and how
				// repeated rows end up depends only on insertSyncro.
				if (ds.insertSyncro(remoteSyncro)) totalLocalAligned ++;
			}
		} catch (IOException e) {
			LogFacade.errorDefault("SyncroDb::sincroSyncro " + e.getMessage());
		} finally {
			// The reader is closed on every exit path, including an unchecked exception from
			// parsing, so a caller cannot read from it after this method returns.
			csvReader.close();
		}
		LogFacade.info("SyncroDb::sincroSyncro -> ("+totalLocalAligned+") syncro locali aggiornate su ("+totalRemoteSyncro+") syncro remote");
		return totalLocalAligned;
		
	}
	

	/**
	 * Imports records. With isEncrypted true, each cell is an encrypted value, decrypted into the
	 * field through decrypt; otherwise the cell goes to the EncryptedField constructor. The
	 * flag must match how the CSV was written.
	 */
	public static int syncRecords(CsvTableReader csvReader, boolean isEncrypted) {
		FullRecord remoteRecord;
		int totalRemoteRecords =0;
		int totalLocalAligned=0;
		csvReader.readHeaders();
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			while (csvReader.readRecord()) {
				// A row whose uid cell is empty is skipped before any parsing, and it counts
				// neither as a remote record nor as an aligned one.
				if ((csvReader.get("uid").length()) != 0){
					totalRemoteRecords++;
					remoteRecord = new FullRecord();
				
					remoteRecord.setUid(csvReader.get("uid"));
					// A non-numeric duid or lastaccess makes Long.valueOf throw. The catch of
					// Exception below then stops the loop, so no later row is imported, while the
					// counts reached so far are still logged and returned.
					remoteRecord.setDuid(Long.valueOf(csvReader.get("duid")));
					// palmUid is filled from the lastaccess column.
					remoteRecord.palmUid = Long.valueOf(csvReader.get("lastaccess"));
					remoteRecord.categoryUid = csvReader.get("categoryuid");
					remoteRecord.typeUid = csvReader.get("typeuid");
					// Boolean.valueOf yields true only for the text true in any letter case, so an
					// empty or differently spelled cell gives false.
					remoteRecord.hasCustomField = (Boolean.valueOf(csvReader
							.get("hascustomfield")));
					remoteRecord.customTypeUid = csvReader.get("customtypeuid");

					// Each of the thirteen cells gets its own new EncryptedField, so no two fields
					// of the record share an instance.
					if (isEncrypted) {
						EncryptedField tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value1"));
						remoteRecord.value1 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value2"));
						remoteRecord.value2 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value3"));
						remoteRecord.value3 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value4"));
						remoteRecord.value4 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value5"));
						remoteRecord.value5 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value6"));
						remoteRecord.value6 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value7"));
						remoteRecord.value7 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value8"));
						remoteRecord.value8 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value9"));
						remoteRecord.value9 =tmpEncrypt;

						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("value10"));
						remoteRecord.value10 =tmpEncrypt;
						
						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("notes"));
						remoteRecord.note =tmpEncrypt;
						
						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("attachmentname"));
						remoteRecord.attachmentName =tmpEncrypt;
						
						tmpEncrypt = new EncryptedField();
						tmpEncrypt.decrypt(csvReader.get("attachmentnamepasskey"));
						remoteRecord.attachmentPasskey =tmpEncrypt;
					
						
					} else {
						remoteRecord.value1 = new EncryptedField(csvReader.get("value1"));
						remoteRecord.value2 = new EncryptedField(csvReader.get("value2"));
						remoteRecord.value3 = new EncryptedField(csvReader.get("value3"));
						remoteRecord.value4 = new EncryptedField(csvReader.get("value4"));
						remoteRecord.value5 = new EncryptedField(csvReader.get("value5"));
						remoteRecord.value6 = new EncryptedField(csvReader.get("value6"));
						remoteRecord.value7 = new EncryptedField(csvReader.get("value7"));
						remoteRecord.value8 = new EncryptedField(csvReader.get("value8"));
						remoteRecord.value9 = new EncryptedField(csvReader.get("value9"));
						remoteRecord.value10 = new EncryptedField(csvReader.get("value10"));
						
						remoteRecord.note = new EncryptedField(csvReader.get("notes"));
						
						remoteRecord.attachmentName = new EncryptedField(csvReader.get("attachmentname"));
						remoteRecord.attachmentPasskey = new EncryptedField(csvReader.get("attachmentnamepasskey"));
					}
					// flags and viewcounter fail the same way as duid. A non-numeric cell throws,
					// and the generic catch ends the whole import.
					remoteRecord.flags = Integer.valueOf(csvReader.get("flags"));
					remoteRecord.viewCounter = Integer.valueOf(csvReader.get("viewcounter"));
					
					// A new formatter is created for each row and used only for lastUpdate.
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.ITALY);

					// The deleted, new and edited flags come from the CSV, and the record carries
					// them into insertRecordKeepingFlags or updateRecordKeepingFlags.
					remoteRecord.setDeleted(Boolean.valueOf(csvReader.get("deleted")));
					remoteRecord.setNew(Boolean.valueOf(csvReader.get("new")));
					remoteRecord.setEdited(Boolean.valueOf(csvReader
							.get("edited")));
					try {
						remoteRecord.setLastUpdate(format.parse((csvReader
								.get("lastUpdate"))));
					} catch (ParseException e) {
						LogFacade.errorDefault("SyncroDb::sincroRecords "+ e.getMessage());
						// Falling back to the epoch makes the row older than any local copy, so a
						// record with an unreadable lastUpdate never overwrites the local one.
						remoteRecord.setLastUpdate(new Date(0));
					}
					
					// The uid alone decides between insert and update. A record already present
					// goes through syncRecord, which may leave it unchanged and then adds nothing
					// to the count.
					FullRecord localRecord = ds.findRecord(remoteRecord.getUid());
					if (localRecord == null) {
						// Counted whether or not insertRecordKeepingFlags succeeds.
						ds.insertRecordKeepingFlags(remoteRecord);totalLocalAligned++;
					} else {
						if (syncRecord(localRecord, remoteRecord)) totalLocalAligned++;
					}
				}
		
			}
		} catch (IOException ioe) {
			// Both handlers only log. Java requires the narrower IOException to come before
			// Exception, and either one ends the loop at the failing row.
			LogFacade.errorDefault("SyncroDb::sincroRecords "+ ioe.getMessage());
		} catch (Exception e) {
			LogFacade.errorDefault("SyncroDb::sincroRecords "+ e.getMessage());
		} finally {
			csvReader.close();
		}
		
		LogFacade.info("SyncroDb::sincroRecords -> ("+totalLocalAligned+") records locali aggiornati su ("+totalRemoteRecords+") Records remoti");
		return totalLocalAligned;
	}
     
	
	/**
	 * Runs the purges in a fixed order: deleted records, new or edited records, and then the same
	 * pair for categories and for types, each with the same millisDeletedRecord argument. A false
	 * result is logged and the remaining purges still run. An exception thrown by any purge is not
	 * caught here, so it skips the purges after it. Nothing is reported back to the caller.
	 */
	public static void purgeEditedNewDeleted (long millisDeletedRecord){
		DataStore ds = AppSession.getInstance().openDatabase();
		if (!ds.purgeAllDeletedRecords(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllDeletedRecords("+millisDeletedRecord+")");
		if (!ds.purgeAllNewEditedRecords(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllNewEditedRecords("+millisDeletedRecord+")");
		if (!ds.purgeAllDeletedCategories(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllDeletedCategories("+millisDeletedRecord+")");
		if (!ds.purgeAllNewEditedCategories(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllNewEditedCategories("+millisDeletedRecord+")");
		if (!ds.purgeAllDeletedTypes(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllDeletedTypes("+millisDeletedRecord+")");
		if (!ds.purgeAllNewEditedTypes(millisDeletedRecord))
			LogFacade.errorDefault("SyncroDb::sincroEditedNewDeleted errore purgeAllNewEditedTypes("+millisDeletedRecord+")");
		
		
	}
	
	
	/**
	 * Returns true only when the remote lastUpdate is strictly later and
	 * updateCategoryKeepingFlags reports success. For example, a remote copy one second newer is
	 * written, but an equal timestamp leaves the local copy alone. If either lastUpdate is null,
	 * the after call throws, and the catch turns that into a logged false.
	 */
	private static boolean syncCategory(
			PasswordRecord localCategory,
			PasswordRecord remoteCategory) {
		boolean isLocalAligned = false;
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			if (remoteCategory.getLastUpdate().after(localCategory.getLastUpdate())) {    
				isLocalAligned = ds.updateCategoryKeepingFlags(remoteCategory);
			}
		} catch (Exception e) {
			LogFacade.errorDefault("SyncroDb::sincroSingleCategory "+ e.getMessage());
		}
		return isLocalAligned;
	}
	
	/**
	 * Follows the same strictly-later rule as syncCategory and writes through
	 * updateRecordKeepingFlags. Any exception from the comparison or the update is logged and
	 * gives false, so syncRecords does not count that row.
	 */
	private static boolean syncRecord(FullRecord localRecord,
			FullRecord remoteRecord) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ITALY);
		boolean isLocalAligned = false;
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			if (remoteRecord.getLastUpdate().after(
					localRecord.getLastUpdate())) {     // e il remoto
											// più recente
						new StringBuilder().append("Aggiorno il db con record remoto : ")
								.append(remoteRecord.toString());

				// The result is whatever the store reports, so a failed update leaves
				// isLocalAligned false even though the remote copy was newer.
				isLocalAligned = ds.updateRecordKeepingFlags(remoteRecord);

			}
		} catch (Exception e) {
			LogFacade.errorDefault("SyncroDb::sincroSingleRecord "
					+ e.getMessage());
		}
		return isLocalAligned;
	}

	
	/**
	 * A tie or an older remote type leaves the local copy in place. The update goes through
	 * updateTypeKeepingFlags.
	 */
	private static boolean syncType(PasswordEntry localType,
			PasswordEntry remoteType) {
		
		boolean isLocalAligned = false;
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			if (remoteType.getLastUpdate().after(
					localType.getLastUpdate())) { // e' il
																	// remoto
																	// più
																	// recente
				isLocalAligned = ds.updateTypeKeepingFlags( remoteType);
			}
		} catch (Exception e) {
			LogFacade.errorDefault("SyncroDb::sincroSingleCustomType "
					+ e.getMessage());
		}
		return isLocalAligned;
	}
	
	
	/**
	 * Unlike syncRecords, this method does not skip rows with an empty uid, and it catches only
	 * IOException. Any unchecked exception from decrypting, looking up or inserting therefore
	 * leaves the method once the finally block has closed the reader.
	 */
	public static int syncCategories(CsvTableReader csvReader, boolean isEncrypted) {
		PasswordRecord remoteCategory;
		int totalRemoteCategories = 0;
		int totalLocalAligned=0;
		csvReader.readHeaders();
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			while(csvReader.readRecord()) {
				
				// Counted before parsing, so a row counts as remote even when the later steps do
				// not change anything locally.
				totalRemoteCategories++;
				
				remoteCategory = new PasswordRecord();
				
				remoteCategory.uid = (csvReader.get("uid"));
				
				// For a category only the name is held as an EncryptedField. It is decrypted from
				// the cell when isEncrypted is true, and otherwise passed to the constructor as it
				// stands.
				if (isEncrypted)  {
					EncryptedField tmpEncrypt = new EncryptedField();
					tmpEncrypt.decrypt(csvReader.get("name"));
					remoteCategory.name = tmpEncrypt;
				} else  {
					remoteCategory.name= new EncryptedField(csvReader.get("name"));
				}
				
				// Boolean.parseBoolean returns true only for true in any letter case, and it gives
				// false for null or any other text.
				remoteCategory.setDeleted(Boolean.parseBoolean(csvReader.get("deleted")));
				remoteCategory.setNew(Boolean.parseBoolean(csvReader.get("new")));
				remoteCategory.setEdited(Boolean.parseBoolean(csvReader.get("edited")));			
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
					remoteCategory.setLastUpdate(format.parse((csvReader.get("lastUpdate"))));
				} catch (ParseException e) {
					LogFacade.errorDefault("SyncroDb::sincroCategories "+ e.getMessage());
					// With the epoch as fallback, the remote row loses the timestamp
					// comparison in syncCategory.
					remoteCategory.setLastUpdate(new Date(0));
				}
				// A null result means the uid is new locally, and the category is inserted rather
				// than compared.
				PasswordRecord localCategory = ds.findCategoryByUid(remoteCategory.uid);
				if (localCategory == null) {
					// Unlike new records in syncRecords, a new category counts only when the
					// insert reports success.
					if (ds.insertCategoryKeepingFlags(remoteCategory)) totalLocalAligned++;
				} else {
					if (syncCategory(localCategory, remoteCategory)) totalLocalAligned++;
				}
			}
		} catch (IOException ex) {
			LogFacade.errorDefault("SyncroDb::sincroRecords "+ ex.getMessage());
		} finally {
			csvReader.close();
		}
		
		
		LogFacade.info("SyncroDb::sincroCategories -> ("+totalLocalAligned+") categorie locali aggiornate su ("+totalRemoteCategories+") categorie remote");
		return totalLocalAligned;
	}
     
	
	/**
	 * Same rule as syncType, but it writes through updateCustomTypeKeepingFlags rather than updateTypeKeepingFlags.
	 */
	private static boolean syncCustomType(PasswordEntry localCustomType,
			PasswordEntry remoteCustomType) {
		
		boolean isLocalAligned = false;
		DataStore ds = AppSession.getInstance().openDatabase();
		try {
			if (remoteCustomType.getLastUpdate().after(
					localCustomType.getLastUpdate())) { // il
																	// remoto
																	// è più
																	// recente
				isLocalAligned = ds.updateCustomTypeKeepingFlags( remoteCustomType);
			}
		} catch (Exception e) {
			LogFacade.errorDefault("SyncroDb::sincroSingleCustomType "
					+ e.getMessage());
		}
		return isLocalAligned;
	}
	
	
	/**
	 * Handles the name and the ten field columns under isEncrypted in the same way as the record
	 * values. It looks types up with findTypeByUid, inserts unknown ones and passes known ones to
	 * syncType. Only IOException is caught.
	 */
	public static int syncTypes(CsvTableReader csvReader, boolean isEncrypted) {
		PasswordEntry  remoteEntry;
		int totalRemoteEntry =0;
		int totalLocalAligned=0;
		csvReader.readHeaders();
		DataStore ds = AppSession.getInstance().openDatabase();
		try{
			while (csvReader.readRecord()){
				// Every row read is counted here, including rows that later fail to change the
				// store.
				totalRemoteEntry++;
				remoteEntry =new PasswordEntry();
				remoteEntry.uid = csvReader.get("uid");
				
				if (isEncrypted)  {
					EncryptedField tempEncryptField;
					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("name"));
					remoteEntry.name = tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field1"));
					remoteEntry.field1 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field2"));
					remoteEntry.field2=tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field3"));
					remoteEntry.field3 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field4"));
					remoteEntry.field4 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field5"));
					remoteEntry.field5 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field6"));
					remoteEntry.field6 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field7"));
					remoteEntry.field7 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field8"));
					remoteEntry.field8 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field9"));
					remoteEntry.field9 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field10"));
					remoteEntry.field10 =tempEncryptField;
				} else 
				{
					remoteEntry.name = new EncryptedField(csvReader.get("name"));
					remoteEntry.field1 = new EncryptedField(csvReader.get("field1"));
					remoteEntry.field2 = new EncryptedField(csvReader.get("field2"));
					remoteEntry.field3 = new EncryptedField(csvReader.get("field3"));
					remoteEntry.field4 = new EncryptedField(csvReader.get("field4"));
					remoteEntry.field5 = new EncryptedField(csvReader.get("field5"));
					remoteEntry.field6 = new EncryptedField(csvReader.get("field6"));
					remoteEntry.field7 = new EncryptedField(csvReader.get("field7"));
					remoteEntry.field8 = new EncryptedField(csvReader.get("field8"));
					remoteEntry.field9 = new EncryptedField(csvReader.get("field9"));
					remoteEntry.field10 = new EncryptedField(csvReader.get("field10"));
				}
				// Integer.valueOf throws NumberFormatException on an empty or non-numeric iconid
				// or mask. That exception is not caught here, so it ends the import after the
				// reader is closed.
				remoteEntry.iconId=  Integer.valueOf(csvReader.get("iconid"));
				remoteEntry.mask=  Integer.valueOf(csvReader.get("mask"));
				
				remoteEntry.setDeleted(Boolean.valueOf(csvReader.get("deleted")));
				remoteEntry.setNew(Boolean.valueOf(csvReader.get("new")));
				remoteEntry.setEdited(Boolean.valueOf(csvReader.get("edited")));
				
				// A new formatter is created for each row, as in syncRecords.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.ITALY);
				try {
					remoteEntry
					.setLastUpdate(format.parse((csvReader.get("lastUpdate"))));
				} catch (ParseException e) {
					LogFacade.errorDefault("SyncroDb::sincroTypes "
							+ e.getMessage());
					// With the epoch as fallback, the remote type loses the
					// comparison in syncType.
					remoteEntry.setLastUpdate(new Date(0));
				}
				
				// Types are matched only through findTypeByUid, so a custom type with the same uid
				// is not found here.
				PasswordEntry localEntry = ds.findTypeByUid(remoteEntry.uid);
				if (localEntry == null) {
					if (ds.insertTypeKeepingFlags( remoteEntry)) totalLocalAligned++;
				} else {
					if (syncType(localEntry, remoteEntry)) totalLocalAligned++;
				}
				

			}
		} catch (IOException ex) {
			LogFacade.errorDefault("SyncroDb::sincroTypes "+ ex.getMessage());
		}finally {
			csvReader.close();
		}
		LogFacade.info("SyncroDb::sincroTypes -> ("+totalLocalAligned+") tipi locali aggiornati su ("+totalRemoteEntry+") tipi remoti");
		return totalLocalAligned;
	}

	
	/**
	 * Uses the same column layout and parsing as syncTypes. Lookup, insert and update go to the
	 * custom-type store methods, and no count of remote rows is kept.
	 */
	public static int syncCustomTypes(CsvTableReader csvReader, boolean isEncrypted) {
		PasswordEntry  remoteEntry;
		int totalLocalAligned=0;
		csvReader.readHeaders();
		DataStore ds = AppSession.getInstance().openDatabase();
		try{
			while (csvReader.readRecord()){
				remoteEntry =new PasswordEntry();
				remoteEntry.uid = csvReader.get("uid");
				
				if (isEncrypted)  {
					EncryptedField tempEncryptField;
					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("name"));
					remoteEntry.name = tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field1"));
					remoteEntry.field1 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field2"));
					remoteEntry.field2=tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field3"));
					remoteEntry.field3 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field4"));
					remoteEntry.field4 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field5"));
					remoteEntry.field5 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field6"));
					remoteEntry.field6 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field7"));
					remoteEntry.field7 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field8"));
					remoteEntry.field8 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field9"));
					remoteEntry.field9 =tempEncryptField;

					tempEncryptField = new EncryptedField();
					tempEncryptField.decrypt(csvReader.get("field10"));
					remoteEntry.field10 =tempEncryptField;
				} else 
				{
					remoteEntry.name = new EncryptedField(csvReader.get("name"));
					remoteEntry.field1 = new EncryptedField(csvReader.get("field1"));
					remoteEntry.field2 = new EncryptedField(csvReader.get("field2"));
					remoteEntry.field3 = new EncryptedField(csvReader.get("field3"));
					remoteEntry.field4 = new EncryptedField(csvReader.get("field4"));
					remoteEntry.field5 = new EncryptedField(csvReader.get("field5"));
					remoteEntry.field6 = new EncryptedField(csvReader.get("field6"));
					remoteEntry.field7 = new EncryptedField(csvReader.get("field7"));
					remoteEntry.field8 = new EncryptedField(csvReader.get("field8"));
					remoteEntry.field9 = new EncryptedField(csvReader.get("field9"));
					remoteEntry.field10 = new EncryptedField(csvReader.get("field10"));
				}
				// Integer.valueOf throws here in the same way as in syncTypes, and the exception
				// escapes the method because only IOException is caught.
				remoteEntry.iconId=  Integer.valueOf(csvReader.get("iconid"));
				remoteEntry.mask=  Integer.valueOf(csvReader.get("mask"));
				
				remoteEntry.setDeleted(Boolean.valueOf(csvReader.get("deleted")));
				remoteEntry.setNew(Boolean.valueOf(csvReader.get("new")));
				remoteEntry.setEdited(Boolean.valueOf(csvReader.get("edited")));
				
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.ITALY);
				try {
					remoteEntry
					.setLastUpdate(format.parse((csvReader.get("lastUpdate"))));
				} catch (ParseException e) {
					LogFacade.errorDefault("SyncroDb::sincroCustomTypes "
							+ e.getMessage());
					// With the epoch as lastUpdate, the remote row fails the strictly-later test
					// in syncCustomType unless the local lastUpdate is earlier still.
					remoteEntry.setLastUpdate(new Date(0));
				}
				
				// A null result leads to insertCustomTypeKeepingFlags; an existing entry is
				// compared in syncCustomType.
				PasswordEntry localEntry = ds.findCustomTypeByUid(remoteEntry.uid);
				if (localEntry == null) {
					// A new custom type counts only when the store reports that the insert
					// succeeded.
					if (ds.insertCustomTypeKeepingFlags( remoteEntry)) totalLocalAligned++;
				} else {
					if (syncCustomType(localEntry, remoteEntry)) totalLocalAligned++;
				}
				

			}
		} catch (IOException ex) {
			LogFacade.errorDefault("SyncroDb::sincroCustomTypes "+ ex.getMessage());
		}finally {
			csvReader.close();
		}
		LogFacade.info("SyncroDb::sincroCustomTypes -> ("+totalLocalAligned+") tipi custom locali aggiornati su ("+"0"+") tipi custom remoti");
		// The returned value counts both successful inserts and updated entries, summed over every
		// row read before the reader was closed.
		return totalLocalAligned;
	}

	

}
