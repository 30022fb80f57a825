/*
 * Process-wide session state for the password database: the DbMaster connection, the user's key,
 * the stored password and hint, and feature flags. openDatabase opens the database lazily,
 * creating it through createDatabase when no header exists or upgrading older versions step by
 * step. checkPassword compares input against the stored password and sets the key that
 * createDatabase later writes.
 */
package it.pelnovex.passwordid;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.DefaultDbCreator;
import it.pelnovex.passwordid.backup.DbMaster;
import it.pelnovex.passwordid.entry.BackupHeader;

import java.io.Serializable;

public class AppSession implements Serializable {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	static volatile AppSession instance;
	String databasePath;
	public String password = "";
	public String passwordHint = "";
	String key = "";
	public DbMaster database = null;
	public String backupFolder = "backup";
	private String exportFolder = "export";
	public boolean hasBackup = false;
	public boolean hasPremium = false;
	public boolean hasSync = false;
	
	public boolean hasYearSubscription = false;

	public static AppSession getInstance() {
		if (instance == null) {
			synchronized(AppSession.class) {
				if (instance==null) instance = new AppSession();
			}
		}
		return instance;
	}


	
	/**
	 * Opens a separate DbMaster on path and returns true only if it opens and has a readable
	 * header; an opened connection is always closed before returning.
	 */
	public static boolean isValidDatabase(String path) {

		boolean result = false;

		DbMaster database = new DbMaster(path);
		if (database.open()) {
			if (database.readHeader() != null)
				result = true;
			database.close();
		}
		return result;
	}

	public static String getEncoding() {
		return "UTF-8";
	}

	public DataStore openDatabase() {

		boolean upgradeStatus;
		// An existing database object is returned as is, without reopening it or checking its
		// version.
		if (this.database == null) {
			if ((this.databasePath != null)
					&& (this.databasePath.length() > 0))
				this.database = new DbMaster(this.databasePath);
			else
				this.database = new DbMaster();

			if (this.database.open()) {
				// First, read the header
				BackupHeader header = this.database.readHeader();
				// and create a new database if header is null
				if (header == null)	{
					// The new database gets the current key, password and hint fields, so they
					// must hold the intended values at this point.
					createDatabase();
				}
				else {
					// Controlla se il db e` alla versione attesa altrimenti lo aggiorna
					int currentVersion =  header.version;

					// Da qua e` possibile aggiornare db versioni 2
					if (currentVersion == 2 )
					{
						// Steps chain by bumping currentVersion: a version 2 database runs all
						// three upgrades in turn, version 3 runs the last two, and any version
						// outside 2 to 4 is left alone. A failed step returns the open database
						// without running later steps.
						if (this.database == null || !this.database.isOpen()) upgradeStatus = false; else upgradeStatus = this.database.upgradeInfoTableFrom3To4();  
		
						if (!upgradeStatus) { 
							LogFacade.errorDefault("Context::openDB - Errore aggiornamento db da versione 2 a versione 3");
							return this.database; 
						} else {
							LogFacade.info("Context::openDB - aggiornamento db da versione 2 a versione 3 avvenuto correttamente");							
							currentVersion = currentVersion+1;
						}
					}
					
					
					if (currentVersion == 3 )
					{
						if (this.database == null || !this.database.isOpen()) upgradeStatus = false; else upgradeStatus = this.database.upgradeRecordsTableFrom3To4();
		
						if (!upgradeStatus) { 
							LogFacade.errorDefault("Context::openDB - Errore aggiornamento db da versione 3 a versione 4");
							return this.database; 
						} else {
							LogFacade.info("Context::openDB - aggiornamento db da versione 3 a versione 4 avvenuto correttamente");
							currentVersion = currentVersion+1;
						}
					}

					
					if (currentVersion == 4 )
					{
						if (this.database == null || !this.database.isOpen()) upgradeStatus = false; else upgradeStatus = this.database.upgradeDbFrom4To5();
		
						// A failure in this last step is only logged; the database is still
						// returned below.
						if (!upgradeStatus) { 
							LogFacade.errorDefault("Context::openDB - Errore aggiornamento db da versione 4 a versione 5");
						} else {
							LogFacade.info("Context::openDB - aggiornamento db da versione 4 a versione 5 avvenuto correttamente");							
						}
					}
					
			    } // FINE Controlla se il db e` alla versione attesa altrimenti lo aggiorna
			}
		        else
			{
		        	LogFacade.errorDefault(
		            		"Context::openDB - Errore aperura connessione db");
		        	// Left null so the next openDatabase call tries again from scratch; callers
		        	// get null back.
		        	this.database = null;
			}
		}		
		return this.database;		
	}

	
	
	/**
	 * Compares the input with the decrypted stored password; on a match the sync record's userId
	 * becomes the key. Any exception from decryption is logged and treated as a mismatch.
	 */
	public final boolean checkPassword(String inputPassword) {
		boolean retval = false;
		BackupHeader syncro;
		if (database.isOpen()) {
			syncro = database.getSyncro();
			if (syncro != null) {
				try {
					if ((syncro.password != null) && (inputPassword != null)) {
						if (inputPassword.compareTo(
								DesCipher.decryptDefault(syncro.password.value)) == 0) {
							retval = true;
							setKey(syncro.userId);
						}
					}
				} catch (Exception e2) {
					LogFacade.errorDefault(
							"checkPassword  - " + e2.getMessage());
				}
			}
		}
		return retval;
	}

	public final void setKey(String userId) {
		DesCipher.encryptDefault(userId);
		this.key = userId;
	}
	
	/**
	 * Stores the password encrypted, with newlines turned into spaces and ends trimmed so it stays
	 * on one line; getPassword decrypts this form.
	 */
	public final void setPassword(String newPassword) {
		this.password = DesCipher.encryptDefault(newPassword);
		
		this.password = this.password.replace('\n',' ');
		this.password = this.password.trim();

	}

	/**
	 * Returns false without doing anything unless the database is open; the password field is
	 * passed in its encrypted form.
	 */
	public boolean createDatabase() {
		
		boolean retval = false;
		if (this.database != null)
			if (this.database.isOpen()) {
				DataStore newDatabase = this.database;
				DefaultDbCreator creator = new DefaultDbCreator(newDatabase);
				retval = creator.createDatabase(this.key, this.password, this.passwordHint);
			}
		return retval;
		
	}

	
	/**
	 * Never returns null: a null or failed decryption yields an empty string.
	 */
	public final String getPassword() {
		String retval;
		try {
			retval = DesCipher.decryptDefault(this.password);
			if (retval == null) {
				retval = "";
			}						
		} catch (Exception e) {
			retval = "";
			LogFacade.errorDefault(e.getMessage());
		}
		return retval;
	}
	



}
