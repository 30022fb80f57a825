/*
 * Declares the storage operations on the password database's tables: records, categories, types,
 * custom types, syncro entries, the import/export log and the info and header data. CsvBackup gets
 * an instance from AppSession.openDatabase. From it, CsvBackup uses the full-record, type,
 * category, custom-type and syncro list queries, the deleteAll methods for those five tables, and
 * insertImportExport. Many operations come in pairs, such as Ciphered and plain list queries or
 * plain and KeepingFlags insert and update variants, and the caller picks one of each pair.
 */
package it.pelnovex.passwordid.backup;

import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.util.List;

public interface DataStore {

	boolean open();

	boolean isOpen();	
	
	List<PasswordRecord> getCategoriesUpdatedSince(long last);

	/**
	 * Used for timestamped backups. getAllActiveCategories is used for fixed-name backups.
	 */
	List<PasswordRecord> getAllActiveCategoriesCiphered();
	
	List<PasswordRecord> getAllActiveCategories();
	
	PasswordRecord findCategoryByName(String name);
	
	boolean copyInfoToTmp(String password);
	
	PasswordRecord findCategoryByUid(String uid);
	
	PasswordRecord findActiveCategoryByUid(String uid);
	
	PasswordEntry findTypeByUid(String uid);
	
	PasswordEntry findCustomTypeByUid(String uid);

	PasswordEntry findTypeByName(String name);
	
	PasswordEntry findActiveTypeByUid(String uid);
	
	/**
	 * Fixed-name backups read the types file from here. Timestamped backups use
	 * getAllActiveTypesCiphered instead.
	 */
	List<PasswordEntry> getAllActiveTypes();

	/**
	 * Fixed-name backups read the custom types file from here. Timestamped backups use
	 * getAllActiveCustomTypesCiphered instead.
	 */
	List<PasswordEntry> getAllActiveCustomTypes();

	List<PasswordEntry> getTypesUpdatedSince(long last);
	
	List<PasswordEntry> getCustomTypesUpdatedSince(long last);
	
	List<PasswordEntry> getAllActiveTypesCiphered();
	
	List<PasswordEntry> getAllActiveCustomTypesCiphered();

	FullRecord findRecord(String uid);

	List<FullRecord> getAllFullRecords();
	
	/**
	 * Fixed-name backups export this list. Timestamped backups use getAllFullRecordsCiphered instead.
	 */
	List<FullRecord> getAllFullRecordsExcludingDeleted();

	/**
	 * Timestamped backups take the rows of the records file from here.
	 */
	List<FullRecord> getAllFullRecordsCiphered();

	/**
	 * Both backup paths export this list unchanged to the syncro file.
	 */
	List<SyncInfo> getAllSyncro();

	boolean close();

	boolean reset();

	boolean createDataTables();

	/**
	 * restoreFromCsv calls each deleteAll method right before it reloads that table from CSV.
	 */
	boolean deleteAllTypes();
	
	boolean deleteAllCategories();

	boolean deleteAllCustomTypes();

	boolean deleteAllSyncro();

	/**
	 * Called first in a restore, before the records file is synced.
	 */
	boolean deleteAllRecords();

	boolean create();

	boolean purgeAllDeletedRecords(long last);

	boolean purgeAllDeletedCategories(long last);
	
	boolean insertCustomType(PasswordEntry type);

	boolean deleteCustomType(PasswordEntry type);
	
	boolean insertTypeKeepingFlags(PasswordEntry type);
	
	boolean copyRecordsToTmp(String password);

	boolean updateType(PasswordEntry type);

	boolean deleteType(PasswordEntry type);
	
	boolean insertType(PasswordEntry type);

	boolean updateCustomType(PasswordEntry type);

	SyncInfo findSyncroByRemoteUid(String deviceid);

	boolean insertSyncro(SyncInfo syncro);

	boolean insertInfo(BackupHeader info);

	boolean updateInfo(BackupHeader info);

	boolean updateInAppInfo(BackupHeader info);

	BackupHeader getSyncro();

	BackupHeader readInAppInfo();

	boolean purgeAllDeletedTypes(long last);

	boolean createTmp();

	boolean purgeAllNewEditedRecords(long last);

	boolean purgeAllNewEditedCategories(long last);

	boolean purgeAllNewEditedTypes(long last);

	boolean updateSyncro(SyncInfo syncro);

	boolean updateRecord(FullRecord record);

	boolean insertRecord(FullRecord record);

	/**
	 * CsvBackup writes one ExportInfo row for each finished export and each restore that gets past
	 * its file checks. A restore that fails partway is logged with error = 1.
	 */
	boolean insertImportExport(ExportInfo info);

	List<ExportInfo> getAllImportExport();

	boolean insertRecordKeepingFlags(FullRecord record);

	boolean updateRecordKeepingFlags(FullRecord record);

	boolean deleteRecord(FullRecord record);

	boolean insertCategoryKeepingFlags(PasswordRecord category);

	boolean updateCategoryKeepingFlags(PasswordRecord category);

	boolean updateTypeKeepingFlags(PasswordEntry type);

	boolean copyStandardTypesToTmp(String password);

	boolean copyCustomTypesToTmp(String password);

	boolean insertCustomTypeKeepingFlags(PasswordEntry type);
	
	boolean copyCategoriesToTmp(String password);

	boolean deleteCategory(PasswordRecord category);

	boolean updateCounterViewRecord(FullRecord record);
	
	boolean insertCategory(PasswordRecord category);
	
	boolean updateCategory(PasswordRecord category);
	
	boolean updateCustomTypeKeepingFlags(PasswordEntry type);

	List<FieldGroup> getMostViewedRecordsMini(int limit);

	int getTotRecords();

	int getNumImportExport();

	int getNumSyncro();

	boolean drop();

	boolean dropTmp();

	boolean replaceTablesWithTmp();

	BackupHeader readHeader();

	boolean upgradeInfoTableFrom3To4();

	boolean upgradeRecordsTableFrom3To4();

	boolean upgradeDbFrom4To5();

	List<FieldGroup> getLastAccessedRecordsMini(int limit);

	List<String> getAllActiveCategoriesCountByType(String unfiledLabel, String allLabel, String typeUid);

	List<String> getAllActiveTypesCount(String unfiledLabel, String allLabel, String categoryUid);

	List<FieldGroup> getAllActiveRecordsMini(String categoryUid, String typeUid);

}
