package it.pelnovex.passwordid.backup;

import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.util.List;

/**
 * Storage operations used by the backup and restore code. Here the deleted flag is compared as the
 * text 'false'.
 */
public interface DataStore {

	boolean isReadOnly();

	boolean isOpen();	
	
	List<PasswordRecord> listCategoriesOf(long categoryuid) ;

	/**
	 * Used for timestamped backups. listCategoriesAll is used for fixed-name backups.
	 */
	List<PasswordRecord> listCategories() ;
	
	List<PasswordRecord> listCategoriesAll() ;
	
	PasswordRecord findCategory(String categoryUid);
	
	boolean existsName(String name);
	
	PasswordRecord findType(String typeUid);
	
	PasswordRecord findCategoryByKey(String categoryUid);
	
	PasswordEntry findTypeByKey(String typeUid);
	
	PasswordEntry findTypeByLabel(String label);

	PasswordEntry findTypeByName(String typeUid);
	
	PasswordEntry findCustomType(String typeUid);
	
	List<PasswordEntry> listTypes();

	List<PasswordEntry> listCustomTypes();

	List<PasswordEntry> listTypesOf(long TypeUid);
	
	List<PasswordEntry> listCustomTypesOf(long TypeUid) ;
	
	List<PasswordEntry> listTypesActive();
	
	List<PasswordEntry> listCustomTypesActive() ;

	FullRecord findRecord(String name);

	List<FullRecord> listRecordsAll() ;
	
	/**
	 * Fixed-name backups export this list. Timestamped backups use listRecordsActive instead.
	 */
	List<FullRecord> listRecords();

	List<FullRecord> listRecordsActive();

	List<SyncInfo> listSyncro();

	boolean hasChanges();

	boolean hasPendingChanges();

	boolean isEmpty();

	boolean isValid();
	
	boolean isLoaded();

	boolean isSaved();

	boolean isSyncing();

	boolean isDirty();

	boolean isClosed();

	boolean isArchived(long typeUid);

	boolean isLocked(long typeUid);
	
	boolean archiveCustomType(PasswordEntry entity);

	boolean unlockCustomType(PasswordEntry entity);
	
	boolean removeCustomType(PasswordEntry entity);
	
	boolean deleteByName(String categoryName);

	boolean closeType(PasswordEntry entity);

	boolean markDirty(PasswordEntry entity);
	
	boolean isCustomTypeUsed(PasswordEntry entity);

	boolean isCustomTypeValid(PasswordEntry entity);

	SyncInfo findSyncroEntry(String rowid);

	boolean updateSyncroEntry(SyncInfo record);

	boolean saveSyncro(BackupHeader syncro);

	boolean updateSyncro(BackupHeader syncro);

	boolean deleteSyncro(BackupHeader syncro);

	BackupHeader getSyncro();

	BackupHeader getSyncroDefault();

	boolean deleteById(long id);

	boolean isSyncEnabled();

	boolean updateById(long id);

	boolean purgeById(long rowid);

	boolean restoreById(long rowid);

	boolean saveSyncroEntry(SyncInfo record);

	boolean updateRecord(FullRecord record);

	boolean insertRecord(FullRecord record);

	/**
	 * CsvBackup calls this once per run that gets past opening its files, on success and on
	 * failure. The failure case has error=1.
	 */
	boolean saveBackupInfo(ExportInfo record);

	List<ExportInfo> listBackupInfos();

	boolean removeRecord(FullRecord record);

	boolean purgeRecord(FullRecord record);

	boolean archiveRecord(FullRecord record);

	boolean removeCategory(PasswordRecord category);

	boolean purgeCategory(PasswordRecord category);

	boolean saveCustomType(PasswordEntry customType);	

	boolean existsByName(String name);

	boolean updateByName(String name);

	boolean purgeCustomType(PasswordEntry customType);
	
	boolean purgeByName(String name);

	boolean isCategoryUsed(PasswordRecord category);

	boolean isRecordUsed(FullRecord record);
	
	boolean insertCategory(PasswordRecord category);
	
	boolean updateCategory(PasswordRecord category);
	
	boolean updateCustomType(PasswordEntry customType);

	List<FieldGroup> listFieldsByType(int typeuid);

	int countTypes();

	int countCategories();

	int countCustomTypes();

	boolean isDatabaseEmpty();

	List<FieldGroup> listFieldsByRecord(int recoUid);

	List<String> listDistinctValues(String filter, String tableName, String tableUid);

	List<String> listValuesByKey(String key, String tableName, String tableUid);

	List<FieldGroup> searchFields(String rowUid, String query);

}
