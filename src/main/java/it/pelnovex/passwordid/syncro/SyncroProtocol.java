/*
 * Runs one sync session over a line-based text connection: each call to processInput takes one
 * received line and returns the reply, or null when nothing should be sent back. The state field
 * moves from greeting (0) to username (1), then password (2), then the command loop (3). The put
 * commands switch to collecting states (4, 7, 8, 10), which append lines to buffer until the
 * matching end marker, then parse the buffer as CSV with a header row and pass it to SyncroDb.
 * Read commands turn DataStore rows into CSV and add an end marker line; cipherOn, toggled by
 * commands, is passed to every row conversion and sync call. One instance holds the state of one
 * session, so its calls must arrive in order from a single connection.
 */
package it.pelnovex.passwordid.syncro;

import it.pelnovex.crypto.DesCipher;
import com.csv.CsvReader;
import au.com.bytecode.opencsv.CSVWriter;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
 * Classe che gestisce il protocollo di comunicazione tra i devices
 */
public final class SyncroProtocol
{
	/**
	 * Prefixed to the "User:" prompt when a username is rejected and attempts remain.
	 */
	public static String unauthorizedMessage			= "Utente non abilitato\"! Try again. \r\n";
	/**
	 * Counted across both the username and the password stage and never reset; with maxAttempts at
	 * 1, the first wrong username or password ends the session with "Bye" and state 99.
	 */
	private int failedAttempts 							= 0;
	private int maxAttempts								= 1;
    boolean		cipherOn								= false;
    private String username							= "demo";
    private String password							= "password";
    /**
     * State 99 has no branch below, so after "Bye" every later call returns null.
     */
    private int state								=0;
    /**
     * Holds the lines collected in a put state, each ending in \r\n; it is cleared when a put
     * command starts and again after its end marker.
     */
    private String buffer							="";
    
    /**
     * Costruttore
     * @param username
     * @param password
     */
    public SyncroProtocol(String username,String password){
    	// The password is stored as given and decrypted with DesCipher.decryptDefault at each
    	// password check.
    	this.username=username;
    	this.password=password;
    }
    
    /*
     * Metodo testuale di help per lil comando
     */
    private static String helpText()
    {
        // Returned both for "help" and after any unknown command.
        String helpmsg = "";
        helpmsg=helpmsg+"records           --> visualizza tutti i records\r\n";
        helpmsg=helpmsg+"types             --> visualizza tutti i tipi\r\n";
        helpmsg=helpmsg+"customtypes       --> visualizza tutti i tipi custom\r\n";
        helpmsg=helpmsg+"categories        --> visualizza tutte le categorie\r\n";
        helpmsg=helpmsg+"syncro            --> visualizza tutte le sincronizzazioni\r\n";
        helpmsg=helpmsg+"cipheredon        --> abilita la cifratura\r\n";
        helpmsg=helpmsg+"cipheredoff       --> disabilita la cifratura\r\n";
        helpmsg=helpmsg+"info              --> informazioni sul db\r\n";
        helpmsg=helpmsg+"time              --> remote time\r\n";
        helpmsg=helpmsg+"quit              --> disconnetti\n";
        return helpmsg;
    }
    
    /**
     * Processa l'input della connessione socket
     * @param theInput
     * @param callback
     * @return
     */
    public final String processInput(String theInput,StatusListener callback) throws IOException{
        // Stays null for lines collected in put states and in state 99, and the server thread
        // sends nothing for a null reply.
        String theOutput = null;
        String[] parts=null;
        int updated=0;
        // Commands with arguments are split on single spaces, e.g. "types 500" gives
        // {"types","500"}; the null first call only reaches state 0, which ignores input.
        if(theInput!=null){
        	parts = theInput.split(" ");
        }
    
        // The greeting ignores its input and only moves on to ask for the username.
        if (state == 0){
        	theOutput = "User:";
        	state = 1;
        }
    	else if (state == 1){
    		// The username match ignores case; the password match below does not.
    		if (theInput.equalsIgnoreCase(this.username)){
    			theOutput = "Password:";
    			state = 2;
    		}
    		else{
    			theOutput = unauthorizedMessage+"User:";
    			failedAttempts++;
    			if(failedAttempts>=maxAttempts){
    				theOutput="Bye";
    				state = 99;
    				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_USER) a (STATO_END)");
    			}
    		}
    	}

  		else if (state == 2){
    		// The stored password is decrypted again on every attempt and compared exactly with
    		// the line received.
    		if (theInput.equals(DesCipher.decryptDefault(this.password))){
				theOutput = "Benvenuto";
				state=3;
			}
			else{
				theOutput = "Password:";
				// A wrong password returns to state 0, so when attempts remain the client's next
				// line is answered with the "User:" prompt.
				state=0;
				failedAttempts++;
    			if(failedAttempts>=maxAttempts){
    				theOutput="Bye";
				    state=99;
				    LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_PASSWORD) a (STATO_END)");
    			}
			}	
    	}
    	else if (state == 3){
    		//comando help
    		if ("help".equalsIgnoreCase(theInput)){
				theOutput = helpText();
			}
    		//comando quit
			else if ("quit".equalsIgnoreCase(theInput)){
				theOutput = "Bye";
				state=99;
				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_READY) a (STATO_END)");
			}
    		//comando cipheron
			else if (theInput.equalsIgnoreCase("cipheredon")){
				if(callback!=null)
    				callback.emitWarning("Settata Trasmissione Cifrata");
				// Affects every later row sent by the read commands and the parsing of every later
				// put, until cipheredoff.
				this.cipherOn=true;
				theOutput = "Cipher ON";
			}
			//comando cipheroff
			else if (theInput.equalsIgnoreCase("cipheredoff")){
				if(callback!=null)
    				callback.emitWarning("Settata Trasmissione Cifrata");
				this.cipherOn=false;
				theOutput = "Cipher OFF";
			}
    		//comando syncro
			else if (theInput.equalsIgnoreCase("syncro")){
				if(callback!=null)
    				callback.emitWarning("Invio elenco utenti syncro al client");
				// Header row first, then one row per SyncInfo; close() pushes the written rows
				// into the StringWriter before toString reads it.
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					csv.writeNext(SyncInfo.getFieldNames());
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					List<SyncInfo> myList = dbHelper.getAllSyncro();
					Iterator<SyncInfo> it = myList.iterator();
					while (it.hasNext()){
						SyncInfo sync = it.next();
						csv.writeNext(sync.toRow(cipherOn));
					}
					csv.close();
					// The end marker lets the client know where this multi-line reply stops,
					// because println adds only one more line break.
					theOutput=sw.toString()+"endgetsyncro\r\n";
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}

    		//comando time
			else if (theInput.equalsIgnoreCase("time")){
				if(callback!=null)
    				callback.emitWarning("Invio orario locale al client");
				try{
					java.util.Date myDate = new java.util.Date();
					// Epoch milliseconds as a decimal string, the same form that putsyncrotime
					// expects as its first argument.
					theOutput = String.valueOf( myDate.getTime() );
				}
				catch(Exception e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
    		//comando putsyncrotime
			else if (parts[0].equalsIgnoreCase("putsyncrotime")){
				java.util.Date myDate = new java.util.Date();
				DataStore dbHelper = AppSession.getInstance().openDatabase();
				BackupHeader backupHeader=dbHelper.getSyncro();
				if(parts.length>2){
					
					try{
						// Unparseable millis are logged and fall back to the current time.
						myDate=new java.util.Date(Long.valueOf(parts[1]));
					}
					catch (NumberFormatException e){
						LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
						myDate=new java.util.Date();
					}
					// The lookup key is the optional device id, or "" when it is absent.
					SyncInfo syncinfo=dbHelper.findSyncroByRemoteUid(parts.length>3 ? parts[3] : "");
					if(syncinfo==null){
						syncinfo = new SyncInfo();
	   					// A new entry pairs the local header's device and user with the remote
	   					// ones and records the current time, not the time the client sent.
	   					syncinfo.deviceid1 = backupHeader.deviceId;
	   					syncinfo.username1 = backupHeader.username;
	   					if(parts.length>3)
	   						syncinfo.deviceid2 = parts[3];
	   					syncinfo.username2 = parts[2];
	   					syncinfo.dateLastSyncro = new java.util.Date();
	   					syncinfo.version = backupHeader.version;
	   					syncinfo.hostClient = "localhost";
	   					if(parts.length>4)
	   						syncinfo.portClient = Integer.valueOf(parts[4]);
	   					dbHelper.insertSyncro(syncinfo);
					}
					else{
	   					// An existing entry takes the time sent by the client, e.g. "putsyncrotime
	   					// 12345 bob dev2" sets dateLastSyncro to 12345 ms.
	   					syncinfo.dateLastSyncro = myDate;
	   					dbHelper.updateSyncro(syncinfo);
					}
					SyncroDb syncDB = new SyncroDb();
   					// Runs for both new and existing entries, with the time sent or its fallback.
   					syncDB.purgeEditedNewDeleted(myDate.getTime());
					theOutput = "SyncroTime OK";
				}
				else theOutput = "SyncroTime ERROR";
			}
    	 	//comando records
		 	else if (parts[0].equalsIgnoreCase("records")){
			 	// The optional argument is only parsed so that an invalid value is logged; its
			 	// result is discarded and all records are sent.
			 	if(parts.length>1){
				 	try{
						Long.valueOf(parts[1]).longValue();
					}
					catch (NumberFormatException e){
    					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					}
				}
    			if(callback!=null)
    				callback.emitWarning("Invio Records al client");
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					csv.writeNext(FullRecord.getFieldNames());
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					List<FullRecord> myList = dbHelper.getAllFullRecords();
					Iterator<FullRecord> it = myList.iterator();
					while (it.hasNext()){
						FullRecord fullrecord = it.next();
						csv.writeNext(fullrecord.toRow(cipherOn));
					}
					csv.close();
					theOutput=sw.toString()+"endgetrecords\r\n";
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
    		//comando putrecords
			else if (theInput.equalsIgnoreCase("putrecords")){
				// Starts collection with no reply; the lines that follow go to buffer until
				// "endputrecords".
				state=4;
				buffer = "";
			}
    		//comando categories
			else if (parts[0].equalsIgnoreCase("categories")){
				// Stays 0 when the argument is absent or not a number, and is passed unchanged to
				// getCategoriesUpdatedSince.
				long startTimeDiff=0;
				if(parts.length>1){
				 	try{
						startTimeDiff=Long.valueOf(parts[1]).longValue();
					}
					catch (NumberFormatException e){
    					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					}
				}
    			if(callback!=null)
    				callback.emitWarning("Invio Categorie al client");
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					csv.writeNext(PasswordRecord.getFieldNames());
					csv.flush();
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					List<PasswordRecord> myList = dbHelper.getCategoriesUpdatedSince(startTimeDiff);
					Iterator<PasswordRecord> it = myList.iterator();
					while (it.hasNext()){
						PasswordRecord category = it.next();
						csv.writeNext(category.toRow(cipherOn));
					}
					csv.close();
					theOutput=sw.toString()+"endgetcategories\r\n";
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
    		//comando putcategories
			else if (theInput.equalsIgnoreCase("putcategories")){
				state=10;
				buffer = "";
			}
    		//comando types
			else if (parts[0].equalsIgnoreCase("types")){
				long startTimeDiff=0;
				if(parts.length>1){
				 	try{
						startTimeDiff=Long.valueOf(parts[1]).longValue();
					}
					catch (NumberFormatException e){
    					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					}
				}
    			if(callback!=null)
    				callback.emitWarning("Invio Tipi al client");
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					// Types and custom types share the PasswordEntry column header; only the
					// DataStore query differs.
					csv.writeNext(PasswordEntry.getColumnNames());
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					List<PasswordEntry> myList = dbHelper.getTypesUpdatedSince(startTimeDiff);
					Iterator<PasswordEntry> it = myList.iterator();
					while (it.hasNext()){
						PasswordEntry pwd = it.next();
						csv.writeNext(pwd.toRow(cipherOn));
					}
					csv.close();
					theOutput=sw.toString()+"endgettypes\r\n";
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
    		//comando customtypes
			else if (parts[0].equalsIgnoreCase("customtypes")){
				long startTimeDiff=0;
				if(parts.length>1){
				 	try{
						startTimeDiff=Long.valueOf(parts[1]).longValue();
					}
					catch (NumberFormatException e){
    					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					}
				}
    			if(callback!=null)
    				callback.emitWarning("Invio Custom Tipi al client");
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					csv.writeNext(PasswordEntry.getColumnNames());
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					List<PasswordEntry> myList = dbHelper.getCustomTypesUpdatedSince(startTimeDiff);
					Iterator<PasswordEntry> it = myList.iterator();
					while (it.hasNext()){
						PasswordEntry pwd = it.next();
						csv.writeNext(pwd.toRow(cipherOn));
					}
					csv.close();
					theOutput=sw.toString()+"endgetcustomtypes\r\n";
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
    		//comando puttypes
			else if (theInput.equalsIgnoreCase("puttypes")){
				state=7;
				buffer = "";
			}
    		//comando putcustomtypes
			else if (theInput.equalsIgnoreCase("putcustomtypes")){
				state=8;
				buffer = "";
			}
    		//comando info
			else if (theInput.equalsIgnoreCase("info")){
    			if(callback!=null)
    				callback.emitWarning("Invio Info al client");
				StringWriter sw = new StringWriter();
				CSVWriter csv = new CSVWriter(sw);
				try{
					// One fixed header row of eleven columns and one data row in the same order;
					// unlike the other read commands, no end marker follows.
					csv.writeNext(new String[]{  "databasename", "version", "email","password", "datecreated", "username", "userid", "deviceid", "portServer", "portClient", "hostClient"});
					DataStore dbHelper = AppSession.getInstance().openDatabase();
					BackupHeader backup = dbHelper.getSyncro();
					// When decrypt is true, email and password are sent through encrypt();
					// otherwise their plain value is sent.
					boolean decrypt = this.cipherOn;
					// The creation date always uses this fixed pattern with the Italian locale,
					// whatever the JVM's default locale is.
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ITALY );
					String[] record = null;
					if (!decrypt){
						record = new String[]{  backup.databaseName, Integer.toString(backup.version), backup.email.value, backup.password.value, sdf.format(backup.dateCreated),backup.username,backup.userId,backup.deviceId,Integer.toString(backup.portServer),Integer.toString(backup.portClient),backup.hostClient};
					}
					else{
						record = new String[]{  backup.databaseName, Integer.toString(backup.version), backup.email.encrypt(), backup.password.encrypt(), sdf.format(backup.dateCreated),backup.username,backup.userId,backup.deviceId,Integer.toString(backup.portServer),Integer.toString(backup.portClient),backup.hostClient};
					}
					csv.writeNext(record);
					csv.close();
					theOutput=sw.toString();
				}
				catch (IOException e){
					LogFacade.errorDefault("SyncroProtocol::processInput "+e.getMessage());
					theOutput="ERRORE";
				}
			}
			else{
				// Echoes the unknown line, then the help text, and stays in the command loop.
				theOutput="Comando sconosciuto <"+theInput+">\r\n\r\n";
				theOutput=theOutput+helpText();
				state=3;
			}
		}
		else if (state == 4){
			// The end marker is matched ignoring case and is never added to the buffer.
			if (theInput.equalsIgnoreCase("endputrecords")){
				state=3;
				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_PUT_RECORDS) a (STATO_READY)");
				if(buffer!=null){
					// getBytes and InputStreamReader both use the platform default charset, so the
					// collected text is decoded the same way it was encoded.
					InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream( buffer.getBytes() ));
					CsvReader csv = new CsvReader(reader);
					SyncroDb syncDB = new SyncroDb();
    				// The first collected line is consumed as column names, so the client must
    				// send a header row before the data rows.
    				csv.readHeaders();
    				updated = syncDB.syncRecords(csv,this.cipherOn);
				}
				buffer = "";
				// The reply joins the prefix and the count from SyncroDb, e.g. "PutRecordsOK3"
				// when syncRecords returns 3.
				theOutput = "PutRecordsOK"+updated;
			}
			else
			{
				// Every other line, empty ones included, is appended with \r\n and gets no reply.
				buffer=buffer+theInput+"\r\n";
			}
		}
		else if (state == 10){
			// Same collect-then-parse sequence as for records, using syncCategories.
			if (theInput.equalsIgnoreCase("endputcategories")){
				state=3;
				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_PUT_CATEGORIES) a (STATO_READY)");
				if(buffer!=null){
					InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream( buffer.getBytes() ));
					CsvReader csv = new CsvReader(reader);
					SyncroDb syncDB = new SyncroDb();
    				csv.readHeaders();
    				updated = syncDB.syncCategories(csv,this.cipherOn);
				}
				buffer = "";
				theOutput = "PutCategoriesOK"+updated;
			}
			else
			{
				buffer=buffer+theInput+"\r\n";
			}
		}
		else if (state == 7){
			// Same sequence for types, using syncTypes.
			if (theInput.equalsIgnoreCase("endputtypes")){
				state=3;
				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_PUT_TYPES) a (STATO_READY)");
				if(buffer!=null){
					InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream( buffer.getBytes() ));
					CsvReader csv = new CsvReader(reader);
					SyncroDb syncDB = new SyncroDb();
    				csv.readHeaders();
    				updated = syncDB.syncTypes(csv,this.cipherOn);
				}
				buffer = "";
				theOutput = "PutTypesOK"+updated;
			}
			else
			{
				buffer=buffer+theInput+"\r\n";
			}
		}
		else if (state == 8){
			// Same sequence for custom types, using syncCustomTypes.
			if (theInput.equalsIgnoreCase("endputcustomtypes")){
				state=3;
				LogFacade.info("SyncroProtocol::processInput CAMBIO STATO da (STATO_PUT_CUSTOMTYPES) a (STATO_READY)");
				if(buffer!=null){
					InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream( buffer.getBytes() ));
					CsvReader csv = new CsvReader(reader);
					SyncroDb syncDB = new SyncroDb();
    				csv.readHeaders();
    				updated = syncDB.syncCustomTypes(csv,this.cipherOn);
				}
				buffer = "";
				theOutput = "PutCustomTypesOK"+updated;
			}
			else
			{
				buffer=buffer+theInput+"\r\n";
			}
		}
		return theOutput;
	}
}
