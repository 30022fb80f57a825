/*
 * Writes the password database to five CSV files (records, types, categories, custom types and
 * syncro entries) in a folder under the working directory, and reads them back. Each export
 * handles one table at a time. It builds the CSV in memory with CSVWriter as a header row plus one
 * row per entity, then writeFile saves it in the session encoding and the progress callbacks fire.
 * At the end it logs an ExportInfo row with the count for each table. restoreFromCsv needs all
 * five files of one set, then empties and reloads each table through SyncroDb in a fixed order.
 * deleteOldFiles removes aged CSV files from the same folder.
 */
package it.pelnovex.passwordid.backup;

import it.pelnovex.crypto.StreamUtils;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;
import it.pelnovex.passwordid.syncro.StatusListener;
import it.pelnovex.passwordid.syncro.SyncroDb;
import com.csv.CsvReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CsvBackup {

	/**
	 * Base names for the five files. They are public and mutable, so changing one changes both the
	 * name that exports write and the name that restore looks for.
	 */
	static public String recordsName = "records";

	static public String categoriesName = "categories";

	static public String typesName = "types";

	static public String customTypesName = "customtypes";
	
	static public String syncroName = "syncro";
	
	boolean ready = false;

	/**
	 * Gives the five files of one timestamped export a shared stamp of the form yyyyMMdd-HHmmss.
	 * Because the resolution is one second, two exports in the same second produce the same names,
	 * and the second export overwrites the first.
	 */
	DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ITALY);

	int rowCount = 0;

	private AppSession database;

	String folder;
	
	/**
	 * Read once from AppSession when the object is built. writeFile encodes with it and
	 * restoreFromCsv decodes with it, so files must be written and restored under the same
	 * encoding for text to survive the round trip.
	 */
	String charset;

	/**
	 * folder is resolved against the current working directory on every file access. No directory
	 * is created until getWorkingFile runs.
	 */
	public CsvBackup (String folder, AppSession database) {
		this.database = database;
		this.folder = folder;		
		this.ready = true;
		charset = AppSession.getEncoding();
	}

	/**
	 * The timestamped export behind backup() and backupWithOptions(listener, true). It returns the
	 * number of data rows written across all five files, not counting header rows. For example, 10
	 * records, 3 types, 4 categories, 2 custom types and 1 syncro entry return 20. When progress
	 * is null, no callbacks are made.
	 */
	private int exportTables(final ProgressListener progress)  throws IOException {
		int ret = 0;
		ExportInfo entity = new ExportInfo();
		entity.dateLastImportExport = new Date();
		entity.export = true;
		entity.error = 0;				
		// Step labels run from 0 to 5. Step 0 is sent before any table, then one step follows each
		// file that is written.
		if ( progress != null ) {
			progress.onStart("BACKUP IN CORSO");
			progress.onStep("0");
		}

		DataStore db = this.database.openDatabase();
		File f = null;
		// Taken once so all five names share it. Restore later finds this set with a suffix made
		// of the stamp followed by a dot.
		final String unique = df.format(new Date());
		StringWriter writer = new StringWriter();
		CSVWriter csvWriter = new CSVWriter(writer);
		// The header row is written even when the list is empty, so every file has at least one
		// line.
		csvWriter.writeNext(FullRecord.getFieldNames());
		int nrow = 0;
		List<FullRecord> list = db.getAllFullRecordsCiphered();
		for (FullRecord reco : list) {
			nrow++;
			ret++;
			csvWriter.writeNext(reco.toRow(false));
		}
		// Closing flushes CSVWriter into the StringWriter, so toString below sees every row.
		csvWriter.close();
		entity.numRecords = nrow;
		if ( progress != null )
			progress.onCount(" ("+String.valueOf(nrow)+")");
		String result = writer.toString();
		f = getWorkingFile(recordsName + "."+unique+".csv");
		// The whole table is held in memory as one string before it reaches disk.
		writeFile(f, result);
		if ( progress != null )
			progress.onStep("1");

		writer = new StringWriter();
		csvWriter = new CSVWriter(writer);
		// Types and custom types both use PasswordEntry's column layout.
		csvWriter.writeNext(PasswordEntry.getColumnNames());
		int ntype = 0;
		List<PasswordEntry> listtypes = db.getAllActiveTypesCiphered();
		for (PasswordEntry type : listtypes) {
			ntype++;
			ret++;
			csvWriter.writeNext(type.toRow(false));
		}
		csvWriter.close();
		entity.numTypes = ntype;
		if ( progress != null )
			progress.onCount(" ("+String.valueOf(ntype)+")");
		result = writer.toString();
		f = getWorkingFile(typesName + "."+unique+".csv");
		writeFile(f, result);
		if ( progress != null )
			progress.onStep("2");

		writer = new StringWriter();
		csvWriter = new CSVWriter(writer);
		csvWriter.writeNext(PasswordRecord.getFieldNames());
		nrow = 0;
		List<PasswordRecord> listcategory = db.getAllActiveCategoriesCiphered();
		for (PasswordRecord category : listcategory) {
			nrow++;
			ret++;
			csvWriter.writeNext(category.toRow(false));
		}
		csvWriter.close();
		entity.numCategories = nrow;
		if ( progress != null )
			progress.onCount(" ("+String.valueOf(nrow)+")");
		result = writer.toString();
		f = getWorkingFile(categoriesName + "."+unique+".csv");
		writeFile(f, result);
		if ( progress != null )
			progress.onStep("3");

		writer = new StringWriter();
		csvWriter = new CSVWriter(writer);
		csvWriter.writeNext(PasswordEntry.getColumnNames());
		int ntypes = 0;
		List<PasswordEntry> listCustomtypes = db.getAllActiveCustomTypesCiphered();
		for (PasswordEntry type : listCustomtypes) {
			ntypes++;
			ret++;
			csvWriter.writeNext(type.toRow(false));
		}
		csvWriter.close();
		entity.numCustomTypes = ntypes;
		if ( progress != null )
			progress.onCount(" ("+String.valueOf(ntypes)+")");
		result = writer.toString();
		f = getWorkingFile(customTypesName + "."+unique+".csv");
		writeFile(f, result);
		if ( progress != null )
			progress.onStep("4");

		writer = new StringWriter();
		csvWriter = new CSVWriter(writer);
		csvWriter.writeNext(SyncInfo.getFieldNames());
		int nsyncro = 0;
		// The syncro table is read with the same query in both export paths.
		List<SyncInfo> listSyncro = db.getAllSyncro();
		for (SyncInfo sinfo : listSyncro) {
			nsyncro++;
			ret++;
			csvWriter.writeNext(sinfo.toRow(false));
		}
		csvWriter.close();
		entity.numSyncro = nsyncro;
		if ( progress != null )
			progress.onCount(" ("+String.valueOf(nsyncro)+")");
		result = writer.toString();
		f = getWorkingFile(syncroName + "."+unique+".csv");
		writeFile(f, result);
		if ( progress != null )
			progress.onStep("5");
		
		if ( progress != null ) {			
			progress.onTotal(" ("+String.valueOf(ret)+")");
		}
		// Logged only after all five files are written. An exception from an earlier write leaves
		// no ExportInfo row for this run.
		db.insertImportExport(entity);
		return ret;
	}

	/**
	 * Returns fileName inside folder, which sits under the canonical working directory. Missing
	 * parents and the folder itself are created first, but the file is not. If the folder still
	 * cannot be made, that shows up only later, when the file is opened or checked with exists().
	 */
	private File getWorkingFile(String fileName) throws IOException {
		String workingDirectory = new File(".").getCanonicalPath();
		File ret = new File(workingDirectory, folder);
		if ( !ret.exists()) {
			if ( ret.getParent() != null )
				ret.getParentFile().mkdirs();
			ret.mkdir();
		}
		ret = new File(ret, fileName);
		return ret;
	}

	/**
	 * Writes content encoded in charset and replaces any earlier content, because FileOutputStream
	 * truncates the file. Failures while opening, encoding or copying, including an unknown
	 * charset name, are rethrown as RuntimeException, so they escape unchecked. Only an
	 * IOException from createNewFile stays checked. Errors on close are ignored.
	 */
	private void writeFile(File target, String content) throws IOException  {
		if (!target.exists())
			target.createNewFile();				
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			StreamUtils.copy(new ByteArrayInputStream(content.getBytes(charset)), out);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e); // NOSONAR
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Runs a timestamped export with no progress callbacks and returns the total data row count.
	 */
	public final int backup() throws IOException {
		return exportTables(null);
	}
	
	/**
	 * When syncro is true, writes timestamped files with active rows only. Otherwise it writes
	 * fixed names that every run overwrites, and it uses the getAllFullRecordsExcludingDeleted, getAllActiveTypes,
	 * getAllActiveCategories and getAllActiveCustomTypes queries instead of the ciphered ones.
	 */
	public final int backupWithOptions(ProgressListener listener, boolean syncro) throws IOException {
		int ret = 0;
		if (syncro)
			ret = exportTables(listener);
		else {
			ExportInfo entity = new ExportInfo();
			entity.dateLastImportExport = new Date();
			entity.export = true;
			entity.error = 0;			
			if ( listener != null ) {
				listener.onStart("BACKUP IN CORSO");
				listener.onStep("0");
			}
			DataStore db = this.database.openDatabase();
			File f = null;
			StringWriter writer = new StringWriter();
			CSVWriter csvWriter = new CSVWriter(writer);
			int nrow = 0;
			csvWriter.writeNext(FullRecord.getFieldNames());
			List<FullRecord> list = db.getAllFullRecordsExcludingDeleted();
			for (FullRecord reco : list) {
				nrow++;
				ret++;
				csvWriter.writeNext(reco.toRow(false));
			}
			csvWriter.close();
			entity.numRecords = nrow;
			if ( listener != null )
				listener.onCount(" ("+String.valueOf(nrow)+")");
			String result = writer.toString();
			// A fixed name such as records.csv, so each run replaces the previous fixed-name set
			// and leaves timestamped files untouched.
			f = getWorkingFile(recordsName + ".csv");
			writeFile(f, result);
			if ( listener != null )
				listener.onStep("1");
			writer = new StringWriter();
			csvWriter = new CSVWriter(writer);
			csvWriter.writeNext(PasswordEntry.getColumnNames());
			int ntype = 0;
			List<PasswordEntry> listTypes = db.getAllActiveTypes();
			for (PasswordEntry type : listTypes) {
				ntype++;
				ret++;
				csvWriter.writeNext(type.toRow(false));
			}
			csvWriter.close();
			entity.numTypes = ntype;
			if ( listener != null )
				listener.onCount(" ("+String.valueOf(ntype)+")");
			result = writer.toString();
			f = getWorkingFile(typesName + ".csv");
			writeFile(f, result);
			if ( listener != null )
				listener.onStep("2");
			writer = new StringWriter();
			csvWriter = new CSVWriter(writer);
			nrow = 0;
			csvWriter.writeNext(PasswordRecord.getFieldNames());
			List<PasswordRecord> listCategories = db.getAllActiveCategories();
			nrow = 0;
			for (PasswordRecord cat : listCategories) {
				nrow++;
				ret++;
				csvWriter.writeNext(cat.toRow(false));
			}
			csvWriter.close();
			entity.numCategories = nrow;
			if ( listener != null )
				listener.onCount(" ("+String.valueOf(nrow)+")");
			result = writer.toString();
			f = getWorkingFile(categoriesName + ".csv");
			writeFile(f, result);
			if ( listener != null )
				listener.onStep("3");
			writer = new StringWriter();
			csvWriter = new CSVWriter(writer);
			csvWriter.writeNext(PasswordEntry.getColumnNames());
			int ntypes = 0;
			List<PasswordEntry> listCustomTypes = db.getAllActiveCustomTypes();
			for (PasswordEntry type : listCustomTypes) {
				ntypes++;
				ret++;
				csvWriter.writeNext(type.toRow(false));
			}
			csvWriter.close();
			entity.numCustomTypes = ntypes;
			if ( listener != null )
				listener.onCount(" ("+String.valueOf(ntypes)+")");
			result = writer.toString();
			f = getWorkingFile(customTypesName + ".csv");
			writeFile(f, result);
			if ( listener != null )
				listener.onStep("4");
			writer = new StringWriter();
			csvWriter = new CSVWriter(writer);
			csvWriter.writeNext(SyncInfo.getFieldNames());
			int nsyncro = 0;
			List<SyncInfo> listSyncro = db.getAllSyncro();
			for (SyncInfo sinfo : listSyncro) {
				nsyncro++;
				ret++;
				csvWriter.writeNext(sinfo.toRow(false));
			}
			csvWriter.close();
			entity.numSyncro = nsyncro;
			if ( listener != null )
				listener.onCount(" ("+String.valueOf(nsyncro)+")");
			result = writer.toString();
			f = getWorkingFile(syncroName + ".csv");
			writeFile(f, result);
			if ( listener != null )
				listener.onStep("5");			
			if ( listener != null ) {			
				listener.onTotal(" ("+String.valueOf(ret)+")");
			}
			db.insertImportExport(entity);
		}
		return ret;
	}

	/**
	 * Restores one set of files. suffix goes between the base name's dot and csv, so to match a
	 * timestamped set it must end with a dot: a suffix of "S." opens records.S.csv. Returns the
	 * total number of rows imported, or -1 if a file is missing or unreadable, a reader is not
	 * ready, or a sync returns -1.
	 */
	public final int restoreFromCsv(StatusListener listener, String suffix) throws IOException {
		int ret = 0;
		ExportInfo entity = new ExportInfo();
		entity.dateLastImportExport = new Date();
		entity.export = false;
		entity.error = 0;
		DataStore db = this.database.openDatabase();
		File csvRecords = getWorkingFile(recordsName + "." + suffix + "csv");
		File csvCustomTypes = getWorkingFile(customTypesName + "." + suffix + "csv");
		File csvTypes = getWorkingFile(typesName + "." + suffix + "csv");
		File csvCategories = getWorkingFile(categoriesName + "." + suffix + "csv");
		File csvSyncro = getWorkingFile(syncroName + "." + suffix + "csv");
		// All five files must be present and readable before anything is deleted. Otherwise the
		// method returns -1 and writes no ExportInfo row.
		boolean canImport = csvRecords.exists() && csvRecords.canRead() && csvTypes.exists() && csvTypes.canRead() && csvCustomTypes.exists() && csvCustomTypes.canRead() && csvSyncro.exists() && csvSyncro.canRead() && csvCategories.exists() && csvCategories.canRead();
		if ( canImport) {
			CsvReader recordsCsv = null;
			CsvReader typesCsv = null;
			CsvReader customtypesCsv = null;
			CsvReader categoriesCsv = null;
			CsvReader syncroCsv = null;
			try {
				typesCsv = new CsvReader(new InputStreamReader(new FileInputStream(csvTypes),charset),(byte) 0);
				customtypesCsv = new CsvReader(new InputStreamReader(new FileInputStream(csvCustomTypes),charset),(byte) 0);
				categoriesCsv = new CsvReader(new InputStreamReader(new FileInputStream(csvCategories),charset),(byte) 0);
				recordsCsv = new CsvReader(new InputStreamReader(new FileInputStream(csvRecords),charset),(byte) 0);
				syncroCsv = new CsvReader(new InputStreamReader(new FileInputStream(csvSyncro),charset),(byte) 0);
				// Every reader is checked before any table is cleared, so these early returns
				// leave the database unchanged. The finally block closes the readers.
				if (!recordsCsv.isReady()) {
					LogFacade.errorDefault("DataMaintenance::importFromCSV errore caricamento record.csv");
					return -1;
				}
				if (!typesCsv.isReady()) {
					LogFacade.errorDefault("DataMaintenance::importFromCSV errore caricamento type.csv");
					return -1;
				}
				if (!categoriesCsv.isReady()) {
					LogFacade.errorDefault("DataMaintenance::importFromCSV errore caricamento category.csv");
					return -1;
				}
				if (!customtypesCsv.isReady()) {
					LogFacade.errorDefault("DataMaintenance::importFromCSV errore caricamento customtypes.csv");
					return -1;
				}
				if (!syncroCsv.isReady()) {
					LogFacade.errorDefault("DataMaintenance::importFromCSV errore caricamento syncro.csv");
					return -1;
				}
				recordsCsv.readHeaders();
				recordsCsv.ensureOpen();
				String[] fields;
				if (recordsCsv.headerRow.values == null) {
					fields = null;
				} else {
					fields = new String[recordsCsv.headerRow.count];
					System.arraycopy(recordsCsv.headerRow.values, 0, fields, 0, recordsCsv.headerRow.count);
				}
				// the last header column of the records file carries the app version
				String lastname = fields[recordsCsv.headerRow.count - 1];
				int ver = parseVersion(lastname);
				// Each table is emptied just before its file is synced, in the order records,
				// types, categories, custom types, syncro. If a later table fails, the tables
				// before it already hold the imported rows. The method then logs an ExportInfo row
				// with error = 1 and returns -1.
				db.deleteAllRecords();
				// A sync result of -1 marks failure. Any other value is the row count, which is
				// added to ret and stored in entity.
				int nrowr = new SyncroDb().syncRecords(recordsCsv, true);
				recordsCsv.close();
				// Set to null after closing so the finally block does not close it again.
				recordsCsv = null;
				if (nrowr == -1) {
					LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
					if ( listener != null ) 
						listener.emitError("ERROR IMPORT RECORDS");
					entity.error = 1;
					db.insertImportExport(entity);
					return -1;
				} else {
					ret += nrowr;
					if ( listener != null ) 
						listener.emitWarning(" ("+String.valueOf(nrowr) + ")");
					entity.numRecords = nrowr;
					if ( listener != null ) 
						listener.emitDebug("1");					
				}
				typesCsv.readHeaders();
				db.deleteAllTypes();
				int nrowt = new SyncroDb().syncTypes(typesCsv, true);
				typesCsv.close();
				typesCsv = null;
				if (nrowt == -1) {
					LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
					if ( listener != null ) 
						listener.emitError("ERROR IMPORT TYPES");
					entity.error = 1;
					db.insertImportExport(entity);
					return -1;
				} else {
					ret += nrowt;
					if ( listener != null ) 
						listener.emitWarning(" ("+String.valueOf(nrowt) + ")");
					entity.numTypes = nrowt;
					if ( listener != null ) 
						listener.emitDebug("2");
				}				
				categoriesCsv.readHeaders();
				db.deleteAllCategories();
				int nrowc = new SyncroDb().syncCategories(categoriesCsv, true);
				categoriesCsv.close();
				categoriesCsv = null;
				if (nrowc == -1) {
					LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
					if ( listener != null ) 
						listener.emitError("ERRORE IMPORT CATEGORIES");
					entity.error = 1;
					db.insertImportExport(entity);
					return -1;
				} else {
					ret += nrowc;
					if ( listener != null ) 
						listener.emitWarning(" ("+String.valueOf(nrowc) + ")");
					entity.numCategories = nrowc;
					if ( listener != null ) 
						listener.emitDebug("3");
				}				
				customtypesCsv.readHeaders();
				db.deleteAllCustomTypes();
				int nrowct = new SyncroDb().syncCustomTypes(customtypesCsv, true);
				customtypesCsv.close();
				recordsCsv = null;
				typesCsv = null;
				customtypesCsv = null;
				if (nrowct == -1) {
					LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
					if ( listener != null ) 
						listener.emitError("ERROR IMPORT CUSTOMTYPES");
					entity.error = 1;
					db.insertImportExport(entity);
					return -1;
				} else {
					ret += nrowct;
					if ( listener != null ) 
						listener.emitWarning(" ("+String.valueOf(nrowct) + ")");
					entity.numCustomTypes = nrowct;
					if ( listener != null ) 
						listener.emitDebug("4");
				}				
				syncroCsv.readHeaders();
				db.deleteAllSyncro();
				int nrow = new SyncroDb().syncSyncros(syncroCsv);
				syncroCsv.close();
				syncroCsv = null;
				if (nrow == -1) {
					LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE IMPORT SYNCRO");
					if ( listener != null ) 
						listener.emitError("ERRORE IMPORT SYNCRO");
					entity.error = 1;
					db.insertImportExport(entity);
					return -1;
				} else {
					ret += nrow;
					if ( listener != null ) 
						listener.emitWarning(" ("+String.valueOf(nrow) + ")");
					entity.numSyncro = nrow;
					if ( listener != null ) 
						listener.emitDebug("5");								
				}  
				// ret now holds the sum of the five imported counts. The ExportInfo row below
				// records them with error = 0.
				if ( listener != null ) 
					listener.emitError(" ("+String.valueOf(ret) + ")");
				db.insertImportExport(entity);
			} finally {
				// Closes only readers that are still open, which happens after an early return or
				// an exception.
				if ( recordsCsv != null) recordsCsv.close();
				if ( customtypesCsv != null ) customtypesCsv.close();
				if ( typesCsv != null ) typesCsv.close();
				if ( categoriesCsv != null ) categoriesCsv.close();
				if ( syncroCsv != null ) syncroCsv.close();
			}			
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Deletes each file in folder whose name ends in .csv, ignoring case, and whose last-modified
	 * time is older than now minus days times 86,400,000 ms. For example, days = 7 gives a cutoff
	 * of 604,800,000 ms ago. Timestamped and fixed-name files are treated alike, and nothing
	 * happens if the folder does not exist.
	 */
	public final void deleteOldFiles(final long days) {
		final File dirFolder = new File(new File("").getAbsolutePath(), folder);
		if ( dirFolder.exists()) {
			for (final File f : dirFolder.listFiles()) {
				if ( f.isFile() && f.getName().toLowerCase(Locale.getDefault()).endsWith(".csv")
						&& f.lastModified() < new Date().getTime() - 24L * days * 60L * 60L * 1000L) {
					LogFacade.info("Deleting older file : " + f.getName());
					f.delete();
				}
			}
		}
	}

	/**
	 * Reads the number after the 7-character prefix appver:, so appver:5 gives 5. A null name, any
	 * other prefix or a non-numeric tail gives 0.
	 */
	private static int parseVersion(String lastname) {
		int ret = 0;
		if ( lastname != null && lastname.startsWith("appver:")) {
			try {
				ret = Integer.parseInt(lastname.substring(7));
			} catch (Exception e) {
				e.getMessage();
			}
		}
		return ret;
	}
}
