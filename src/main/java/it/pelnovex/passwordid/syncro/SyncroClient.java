/*
 * Runs the client side of a line-based text protocol over a TCP socket to exchange categories,
 * types, custom types and records between the local DataStore and a remote server. connect must
 * succeed before anything else, since it creates the socket, writer and reader that every other
 * method uses; login then answers the server's prompts. Each pull sends a command, gathers CSV
 * lines up to a terminator and hands the text to a new SyncroDb. Each push serialises local rows
 * with CSVWriter, then sends a put command, the raw CSV and an end command, and waits for an OK
 * line that carries a count. The field lastLine is shared by all exchanges and holds the most
 * recent line read; commitSyncro stores the agreed sync time at the end.
 */
package it.pelnovex.passwordid.syncro;

import com.csv.CsvReader;
import au.com.bytecode.opencsv.CSVWriter;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.entry.SyncInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Classe per la sincronizzazione da Client
 * Remoto è sempre il server, locale è sempre il client ( questo programma )
 */
public final class SyncroClient{
    /**
     * Created by connect; writer and reader wrap its streams, so every other method needs a
     * successful connect first or it fails on a null field.
     */
    Socket socket = null;
    PrintWriter writer = null;
    BufferedReader reader = null;
    public String host = null;
    public int port = 0;
    /**
     * Passed as the timeout of Socket.connect, which counts milliseconds; the constructor always
     * overwrites this default.
     */
    private int timeout = 60;
    /**
     * Opened once in the constructor from the AppSession singleton and read by the local*ToString
     * builders when they build outgoing CSV.
     */
    DataStore database;

    // Ultima riga ricevuta dal server
    String lastLine;

    /**
     * Only stores the endpoint and opens the local database; no network activity happens until
     * connect is called.
     */
    public SyncroClient(String host, int port, int timeout ) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        database = AppSession.getInstance().openDatabase();
    }

    /**
     * For every local and remote entry with the same username2 and deviceid2, takes the earlier of
     * the two dateLastSyncro values, then returns the latest of those as epoch milliseconds; 0
     * when nothing matches or the remote list is null. Example: the pairs (local 10:00, remote
     * 09:00) and (local 11:00, remote 12:00) give 09:00 and 11:00, so the result is 11:00.
     */
    public static long latestCommonTime(List<SyncInfo> localSyncro, List<SyncInfo> remoteSyncroList){
        long localTime=0;
        // Elenco remoto non letto (errore o connessione chiusa): nessun device in comune
        if (remoteSyncroList == null)
            return localTime;
        // The match uses compareTo on both keys, so it is exact and case-sensitive; one local
        // entry may match several remote entries, and every match counts toward the maximum.
        for(int i=0; i< localSyncro.size(); i++){
            for(int x=0; x< remoteSyncroList.size(); x++){
                if(
                        localSyncro.get(i).username2.compareTo( remoteSyncroList.get(x).username2 )==0 &&
                                localSyncro.get(i).deviceid2.compareTo( remoteSyncroList.get(x).deviceid2 )==0
                ){
                    // E' l'elemento comune
                    long localTime2=0;
                    // When both dates are equal, before is false and the remote date is taken,
                    // which is the same instant.
                    if( localSyncro.get(i).dateLastSyncro.before( remoteSyncroList.get(x).dateLastSyncro) ){
                        // E' la data locale il riferimento.
                        localTime2=localSyncro.get(i).dateLastSyncro.getTime();
                    }else{
                        // E' la data remota il riferimento.
                        localTime2= remoteSyncroList.get(x).dateLastSyncro.getTime();
                    }
                    if( localTime2 > localTime)
                        localTime=localTime2;
                }
            }
        }
        return localTime;
    }

    /**
     * Consumes one header row itself and maps only the first data row after it onto a
     * BackupHeader. Returns null when there is no data row or reading fails, and always closes the
     * reader. A version or port that is not numeric makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private static BackupHeader parseInfo(CsvReader reader){
        reader.readHeaders();
        // The pattern has no zone, so parsed dates are read in the JVM default time zone.
        DateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        BackupHeader databaseInfo=null;

        try {
            // Viene letta solo la prima riga di dati
            if(reader.readRecord()){
                databaseInfo= new BackupHeader();
                databaseInfo.databaseName =reader.get("databasename");
                databaseInfo.version=Integer.parseInt(reader.get("version"));
                databaseInfo.email=new EncryptedField(reader.get("email"));
                databaseInfo.password=new EncryptedField(reader.get("password"));
                try {
                    // An unparsable creation date does not reject the row; it is logged and falls
                    // back to the epoch, Date(0).
                    databaseInfo.dateCreated=sdf.parse(reader.get("datecreated"));
                } catch (ParseException e) {
                    LogFacade.errorDefault("SyncroClient::sincroInfo " + e.getMessage());
                    databaseInfo.dateCreated=new Date(0);
                }
                databaseInfo.username=reader.get("username");
                databaseInfo.userId=reader.get("userid");
                databaseInfo.deviceId=reader.get("deviceid");
                databaseInfo.portServer=Integer.parseInt(reader.get("portServer"));
                databaseInfo.portClient=Integer.parseInt(reader.get("portClient"));
                databaseInfo.hostClient=reader.get("hostClient");
            }

        } catch (IOException e) {
            LogFacade.errorDefault("SyncroClient::sincroInfo " + e.getMessage());
            databaseInfo=null;
        }
        finally {
            reader.close();
        }
        return databaseInfo;
    }

    /**
     * Turns every data row after the header into a SyncInfo. On an IOException it logs the error
     * and returns the rows read so far, so the result is never null.
     */
    private static List<SyncInfo> parseRemoteSyncro(CsvReader reader){
        DateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        reader.readHeaders();
        List<SyncInfo> list = new ArrayList<>();
        try {
            while(reader.readRecord()){
                SyncInfo i= new SyncInfo();
                // Integer.valueOf throws NumberFormatException on a non-numeric version or
                // portClient, and that exception is not caught in this method.
                i.version =Integer.valueOf(reader.get("version"));
                i.deviceid1 =reader.get("deviceid1");
                i.deviceid2 =reader.get("deviceid2");
                i.username1 =reader.get("username1");
                i.username2 =reader.get("username2");
                i.hostClient =reader.get("hostClient");
                i.portClient =Integer.valueOf(reader.get("portClient"));
                try {
                    // On a parse failure the error is logged, dateLastSyncro is left as SyncInfo
                    // initialised it, and the row is still added.
                    i.dateLastSyncro =sdf.parse(reader.get("dateLastSyncro"));
                } catch (ParseException e) {
                    LogFacade.errorDefault("SyncroClient::sincroSyncro " + e.getMessage());
                }
                list.add(i);
            }

        } catch (IOException e) {
            LogFacade.errorDefault("SyncroDb::sincroRecords " + e.getMessage());
        }
        finally {
            reader.close();
        }
        return list;
    }

    /**
     * Resolves host, opens the socket within timeout and wraps its streams; any failure is logged
     * and turns into false instead of an exception. socket is assigned before connecting, so it is
     * non-null even after a failure.
     */
    public final boolean connect(){
        boolean  isThisOk=true;

        try {

            socket = new Socket();
            // getByName accepts a host name or a literal address; a name that cannot be resolved
            // is logged as Host Sconosciuto.
            InetAddress serverAddress=InetAddress.getByName(this.host);
            socket.connect(new InetSocketAddress(serverAddress, this.port), this.timeout);
            // autoFlush true sends every println at once, and the request/reply exchanges rely on
            // this because no method calls flush.
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));


        } catch (UnknownHostException e) {
            LogFacade.errorDefault("SyncroClient::Connetti  Host Sconosciuto.");
            isThisOk=false;
        } catch (IOException e) {
            LogFacade.errorDefault("SyncroClient::Connetti  Couldn't get I/O for the connection to server.");
            isThisOk=false;
        } catch (Exception e) {
            LogFacade.errorDefault("SyncroClient::Connetti  Couldn't get I/O for the connection to server.");
            isThisOk=false;
        }

        return isThisOk;
    }

    /**
     * Reads server lines until the connection closes, answers the User: and Password: prompts and
     * ignores any other line. Returns true only when a line equal to Benvenuto arrives; the line
     * Bye., or a line that is a prefix of SyncroProtocol.unauthorizedMessage, ends the loop with
     * false.
     */
    public final boolean login(String username, String password) throws IOException {
        boolean isThisOk=false;
        // Loop per gestione del login
        while((lastLine= reader.readLine()) != null){
            LogFacade.info("SyncroClient::login  -- Server: " + lastLine);
            if (lastLine.equals("Bye.")){
                break;
            }
            if(  SyncroProtocol.unauthorizedMessage.startsWith(lastLine) ) {
                break;
            }
            // Inside the switch, continue keeps reading prompts while break only leaves the
            // switch; the break after the switch then ends the loop, and only the Benvenuto case
            // reaches it.
            switch(lastLine){
                case "User:":
                    writer.println(username);
                    continue;
                case "Password:":
                    writer.println(password);
                    continue;
                case "Benvenuto":
                    isThisOk=true;
                    break;
                default:
                    continue;
            }
            break;
        }
        return isThisOk;
    }

    /**
     * Sends a line without waiting for a reply: a reply is read only if bytes are already
     * buffered. So the result is -1 only when an exact Bye line has arrived by then, and 0
     * otherwise, including when the server has not answered yet.
     */
    private int sendCommand( String command ) throws IOException {
        int returnValue=0;
        writer.println(command);
        if (reader.ready()) {
            lastLine = reader.readLine();
            if (lastLine.equals("Bye")) {
                returnValue=-1;
            }
        }
        return returnValue;
    }
    /**
     * Blocks for exactly one reply line and leaves it in lastLine for the caller. Returns -1 for
     * Bye and 0 for anything else, also when the connection closed and lastLine is null.
     */
    public final int sendCommandWait(String command ) throws IOException {
        int returnValue=0;
        writer.println(command);
        lastLine = reader.readLine();
        if (lastLine!=null)
            if (lastLine.equals("Bye")) {
                returnValue=-1;
            }
        return returnValue;
    }

    /**
     * Sends command, skips lines until one starts with expectedAnswer, and returns the integer
     * written right after it, or 0 when nothing follows. Example with PutRecordsOK: PutRecordsOK12
     * gives 12, PutRecordsOK gives 0, and PutRecordsOK 12 gives -1 because Integer.valueOf rejects
     * the leading space. Bye or a closed connection also gives -1.
     */
    private int sendCommandWaitResponse(String command, String expectedAnswer ) throws IOException {
        writer.println(command);
        boolean fineLettura=false;
        int numRecordsAggiornati=0;
        while (!fineLettura) {
            lastLine = reader.readLine();
            if (lastLine!=null) {
                if (lastLine.equals("Bye")) {
                    return -1;
                } else {
                    // La risposta attesa può essere seguita dal numero di record aggiornati
                    if ( lastLine.startsWith(expectedAnswer)) {
                        fineLettura=true;
                        if (lastLine.length() > expectedAnswer.length()) {
                            String numAggiornati=lastLine.substring(expectedAnswer.length());
                            try {
                                numRecordsAggiornati = Integer.valueOf(numAggiornati);
                            } catch (NumberFormatException e) {
                                return -1;
                            }
                        }
                    }
                }
            } else {
                // Il server ha chiuso la connessione senza la risposta attesa
                return -1;
            }
        }
        return numRecordsAggiornati;
    }

    /**
     * Sends info and returns the first two reply lines joined by CRLF, ready for CSV parsing; null
     * when the first line is ERRORE. If there is no second line, only the first line and its CRLF
     * come back; on an IOException the text read so far is returned, possibly empty.
     */
    private String fetchInfo(){
        String fileStr="SyncroClient::getInfo ";
        // Invio il comando al server
        writer.println("info");
        String risposta = "";
        try {
            risposta= reader.readLine()  +      "\r\n";
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE\r\n".compareTo(risposta) == 0){
                risposta=null;
            } else if ((lastLine = reader.readLine()) != null) {
                // La seconda riga segue la prima
                risposta += lastLine;
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
        }
        return risposta;
    }

    /**
     * Parses the info reply into a BackupHeader and returns null when the server reported ERRORE
     * or no data row was found. CsvReader works on an in-memory copy of the reply, so it never
     * reads from the socket.
     */
    public final BackupHeader getRemoteInfo(){
        BackupHeader databaseInfo=null;
        String fileStr="SyncroClient::syncroGetRemoteInfo ";
        String risposta = fetchInfo();
        try {
            if ( risposta != null) {
                InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));
                CsvReader reader = new CsvReader(is);
                reader.readHeaders(); // Header
                databaseInfo =  parseInfo(reader);
            }else{
                LogFacade.errorDefault(fileStr + "Errore reperimento remote info");
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return databaseInfo;
    }

    /**
     * Sends time and expects a first line followed by the time value. Returns -1 on ERRORE, on an
     * I/O failure or on a non-numeric value.
     */
    public final long getRemoteTime(){
        String fileStr="SyncroClient::syncroGetRemoteTime ";
        long syncroTime=-1;
        // Invio il comando al server
        writer.println("time");
        try {
            String risposta= reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if (!"ERRORE".equals(risposta)){
                if ((lastLine = reader.readLine()) != null) {
                    risposta= lastLine;
                }
                // If the second line is missing, the first line itself is parsed, so a single-line
                // reply of 12345 also gives 12345; a null value makes parseLong throw
                // NumberFormatException, which the catch below turns into -1.
                syncroTime = Long.parseLong(risposta);
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr+ e.getMessage());
        } catch (NumberFormatException e) {
            LogFacade.errorDefault(fileStr+ e.getMessage());
        }
        return syncroTime;
    }

    /**
     * Returns the server's sync entries parsed from the syncro reply, or null when the server
     * answered ERRORE or the connection closed mid-reply; latestCommonTime treats that null as no
     * device in common.
     */
    public final List<SyncInfo> getRemoteSyncro(){
        List<SyncInfo> list=null;
        String fileStr="SyncroClient::getListRemoteSyncro ";
        String risposta = fetchSyncro();

        if ( risposta != null) {
            try {
                InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));
                CsvReader reader = new CsvReader(is);
                reader.readHeaders(); // Header
                list = parseRemoteSyncro(reader);

            } catch (IOException e) {
                LogFacade.errorDefault(fileStr + "error " + e.getMessage());
            }
        }
        return list;
    }


    /**
     * Sends syncro, keeps the first reply line, then appends each non-empty line with a CRLF in
     * front until endgetsyncro, which is dropped. Example: header, row1, an empty line and
     * endgetsyncro give header CRLF row1. Returns null on ERRORE or if the connection closes
     * before the terminator.
     */
    private String fetchSyncro(){
        String fileStr="SyncroClient::getRemoteSyncro";
        String risposta = "";
        writer.println("syncro");
        // Reset so that a terminator left in lastLine by an earlier exchange cannot end the loop
        // before anything is read; every fetch method does the same.
        lastLine="";

        try {
            risposta = reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE".equals(risposta)){
                risposta=null;
            }else {
                while (!lastLine.equals("endgetsyncro")) {
                    lastLine = reader.readLine();
                    // Connessione chiusa prima della fine dei dati
                    if (lastLine == null)
                        return null;
                    if ( !lastLine.equals("endgetsyncro") && lastLine.length() > 0 ) {
                        // The CRLF goes before each added line, so the result has no trailing line
                        // break.
                        risposta += "\r\n" + lastLine;
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + " " + e.getMessage());
        }

        return risposta;
    }


    /**
     * Uses the same framing as fetchSyncro, but the command carries localSyncroTime as a decimal
     * argument, for example categories 12345, and the terminator is endgetcategories.
     */
    private String fetchCategories(long localSyncroTime){
        String risposta = "";
        String fileStr= "SyncroClient::getCategories ";
        lastLine = "";
        // Invio il comando al server
        writer.println("categories " + Long.toString(localSyncroTime));
        try {
            risposta = reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE".equals(risposta)) {
                LogFacade.warn(fileStr + "Risposta server con errore");
                risposta = null;
            } else {
                while (!lastLine.equals("endgetcategories")) {
                    lastLine = reader.readLine();
                    // Connessione chiusa prima della fine dei dati
                    if (lastLine == null)
                        return null;
                    if ( !lastLine.equals("endgetcategories") && lastLine.length() > 0 ) {
                        risposta += "\r\n" + lastLine;
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr  + e.getMessage());
        }
        return risposta;
    }
    /**
     * Pulls categories changed since localSyncroTime and, after readHeaders has taken the header
     * row, passes the reader to SyncroDb.syncCategories. Returns that result, or -1 when the fetch
     * failed or reading the header threw.
     */
    public final int syncFromRemoteCategories(long localSyncroTime, boolean cipherOn ){
        String fileStr= "SyncroClient::syncroLocalFromRemoteCategories ";
        int returnValue=-1;
        String risposta = fetchCategories(localSyncroTime);
        try {
            if (risposta != null) {

                java.io.InputStreamReader is = new java.io.InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));

                CsvReader reader = new CsvReader(is);
                SyncroDb db =new SyncroDb();
                reader.readHeaders(); // Header
                returnValue = db.syncCategories(reader, cipherOn);
            } else {
                LogFacade.errorDefault(fileStr + "- Errore reperimento remote categories");
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Builds the CSV that putcategories sends: a header from PasswordRecord.getFieldNames and one
     * row per category updated since localTime, each made by toRow with cipherOn. Returns null
     * only on an IOException, which the caller answers with quit.
     */
    private String localCategoriesToString(long localTime, boolean cipherOn  ){
        StringWriter strRecords = new StringWriter();
        String fileStr= "SyncroClient::localCategoriesToString ";
        try{
            // This local writer targets the StringWriter and hides the socket field of the same
            // name, so nothing reaches the server while the CSV is being built.
            CSVWriter writer = new CSVWriter(strRecords);

            writer.writeNext(PasswordRecord.getFieldNames());


            for ( PasswordRecord record : database.getCategoriesUpdatedSince( localTime) ) {
                String[] row = record.toRow(cipherOn );
                writer.writeNext( row );
            }
            writer.close();
            return strRecords.toString();
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
            return null;
        }
    }
    /**
     * Builds the outgoing CSV before sending anything, so a local failure only sends quit.
     * Otherwise the server reads putcategories, the CSV lines and endputcategories in that order;
     * the result is the count after PutCategoriesOK, or -1.
     */
    public final int syncRemoteFromLocalCategories(long localTime, boolean cipherOn ){
        String fileStr= "SyncroClient::syncroRemoteFromLocalCategories ";

        int returnValue=-1;
        try {
            String risposta = localCategoriesToString(localTime,  cipherOn );

            if ( risposta == null ){
                sendCommandWait("quit");
                LogFacade.errorDefault(fileStr + "errore caricamendo localCategories : QUIT");
            }else {
                // sendCommand does not wait, so -1 here only appears when a Bye line was already
                // buffered; otherwise the data follows at once.
                if (sendCommand("putcategories") == -1) {
                    LogFacade.errorDefault(fileStr + "errore invio comando:putcategories");
                } else {
                    // A single println of the whole CSV: opencsv ends every row with a newline, so
                    // each row reaches the server as its own line, followed by one empty line from
                    // println.
                    sendRaw(risposta);
                    returnValue = sendCommandWaitResponse("endputcategories", "PutCategoriesOK");
                    if (returnValue == -1) {
                        LogFacade.errorDefault(fileStr + "errore invio comando:endputcategories");
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }


    /**
     * Same framing as fetchCategories, with the types command and the endgettypes terminator.
     */
    private String fetchTypes(long localSyncroTime){
        String risposta = "";
        String fileStr="SyncroClient::getTypes ";
        lastLine="";
        // Invio il comando al server
        writer.println("types " + Long.toString(localSyncroTime) );
        try {
            risposta= reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE".equals(risposta)){
                LogFacade.warn(fileStr + "Risposta server con errore");
                risposta = null;
            } else {
                while (!lastLine.equals("endgettypes")) {
                    lastLine = reader.readLine();
                    // Connessione chiusa prima della fine dei dati
                    if (lastLine == null)
                        return null;
                    if ( !lastLine.equals("endgettypes") && lastLine.length() > 0) {
                        risposta+= "\r\n" +lastLine;
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
        }
        return risposta;
    }
    /**
     * Writes a header from PasswordEntry.getColumnNames, then one row per type updated since
     * localTime; returns null on an IOException.
     */
    private String localTypesToString(long localTime, boolean cipherOn){
        StringWriter strRecords = new StringWriter();
        String fileStr= "SyncroClient::localTypesToString ";
        try{
            CSVWriter writer = new CSVWriter(strRecords);
            writer.writeNext(PasswordEntry.getColumnNames());
            for ( PasswordEntry record : database.getTypesUpdatedSince( localTime) ) {
                String[] row = record.toRow(cipherOn);
                writer.writeNext( row );
            }
            writer.close();
            return strRecords.toString();
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
            return null;
        }
    }



    /**
     * Pulls types the same way as categories and hands them to SyncroDb.syncTypes; returns -1 when
     * the fetch or the header read failed, and that method's result otherwise.
     */
    public final int syncFromRemoteTypes(long localSyncroTime, boolean cipherOn){
        String fileStr="SyncroClient::syncroLocalFromRemoteTypes ";
        int returnValue=-1;
        String risposta = fetchTypes(localSyncroTime);
        try {
            if (risposta != null) {

                java.io.InputStreamReader is = new java.io.InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));

                CsvReader reader = new CsvReader(is);
                SyncroDb db =new SyncroDb();
                reader.readHeaders(); // Header
                returnValue = db.syncTypes(reader, cipherOn);
            } else {
                LogFacade.errorDefault( fileStr + "- Errore reperimento remote types");
            }
        } catch (IOException e) {
            LogFacade.errorDefault( fileStr + " - error " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Push sequence puttypes, CSV, endputtypes; returns the count after PutTypesOK or -1, and
     * sends quit if the local CSV could not be built.
     */
    public final int syncRemoteFromLocalTypes(long localSyncroTime, boolean cipherOn ){
        String fileStr="SyncroClient::syncroRemoteFromLocalType ";
        int returnValue=-1;
        try {
            String risposta = localTypesToString(localSyncroTime, cipherOn);
            if ( risposta == null ){
                sendCommandWait("quit");
                LogFacade.errorDefault( "syncroRemoteFromLocalType errore caricamendo localTypes : QUIT");
            }else {
                if (sendCommand("puttypes") == -1) {
                    LogFacade.errorDefault(fileStr + "errore invio comando:puttypes");
                } else {
                    sendRaw(risposta);
                    returnValue = sendCommandWaitResponse("endputtypes", "PutTypesOK");
                    if (returnValue == -1) {
                        LogFacade.errorDefault(fileStr + "errore invio comando:endputtypes");
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }
    /**
     * Same framing as the other fetches, with the customtypes command and the endgetcustomtypes
     * terminator; returns null on ERRORE or an early close.
     */
    private String fetchCustomTypes(long localSyncroTime){
        String risposta ="";
        String fileStr= "SyncroClient::getCustomTypes ";
        lastLine = "";
        // Invio il comando al server
        writer.println("customtypes " + Long.toString(localSyncroTime) );
        try {
            risposta= reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE".equals(risposta)){
                LogFacade.warn(fileStr + "Risposta server con errore");
                risposta = null;
            }else {
                while (!lastLine.equals("endgetcustomtypes")) {
                    lastLine = reader.readLine();
                    // Connessione chiusa prima della fine dei dati
                    if (lastLine == null)
                        return null;
                    if ( !lastLine.equals("endgetcustomtypes") && lastLine.length() > 0) {
                        risposta+= "\r\n" +lastLine;
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr +  e.getMessage());
        }
        return risposta;
    }

    /**
     * Pulls custom types changed since localSyncroTime and hands them to SyncroDb.syncCustomTypes;
     * -1 when the fetch or the header read failed.
     */
    public final int syncFromRemoteCustomTypes(long localSyncroTime, boolean cipherOn){
        String fileStr= "SyncroClient::syncroLocalFromRemoteCustomTypes ";
        int returnValue=-1;
        String risposta = fetchCustomTypes(localSyncroTime);
        try {
            if (risposta != null) {
                java.io.InputStreamReader is = new java.io.InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));
                CsvReader reader = new CsvReader(is);
                SyncroDb db =new SyncroDb();
                reader.readHeaders(); // Header
                returnValue = db.syncCustomTypes(reader, cipherOn);
            } else {
                LogFacade.errorDefault(fileStr + "- Errore reperimento remote Customtypes");
            }
        } catch (IOException e) {
            LogFacade.errorDefault( fileStr + "- error " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Uses the same PasswordEntry header as localTypesToString, but its rows come from
     * getCustomTypesUpdatedSince.
     */
    private String localCustomTypesToString(long localTime, boolean cipherOn ){
        StringWriter strRecords = new StringWriter();
        String fileStr= "SyncroClient::localCustomTypesToString ";
        try{
            CSVWriter writer = new CSVWriter(strRecords);
            writer.writeNext(PasswordEntry.getColumnNames());
            for ( PasswordEntry record : database.getCustomTypesUpdatedSince( localTime) ) {
                String[] row = record.toRow(cipherOn );
                writer.writeNext( row );
            }
            writer.close();
            return strRecords.toString();
        } catch (IOException e) {
            LogFacade.errorDefault( fileStr + e.getMessage());
            return null;
        }
    }
    /**
     * Push sequence putcustomtypes, CSV, endputcustomtypes; returns the count after
     * PutCustomTypesOK or -1.
     */
    public final int syncRemoteFromLocalCustomTypes(long localTime, boolean cipherOn ){
        String fileStr= "SyncroClient::syncroRemoteFromLocalCustomType ";
        int returnValue=-1;
        try {
            String risposta = localCustomTypesToString(localTime,  cipherOn );
            if ( risposta == null ){
                sendCommandWait("quit");
                LogFacade.errorDefault( fileStr + "errore caricamendo localCustomTypes : QUIT");
            }else {
                if (sendCommand("putcustomtypes") == -1) {
                    LogFacade.errorDefault( fileStr +"errore invio comando:putcustomtypes");
                } else {
                    sendRaw(risposta);
                    returnValue = sendCommandWaitResponse("endputcustomtypes", "PutCustomTypesOK");
                    if (returnValue == -1) {
                        LogFacade.errorDefault(fileStr + "errore invio comando:endputcustomtypes");
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }


    /**
     * Same framing with the records command and the endgetrecords terminator. Any exception
     * besides IOException is also logged; a null first line makes compareTo throw, and the generic
     * catch then returns null.
     */
    private String fetchRecords(long localSyncroTime){
        String risposta="";

        String fileStr= "SyncroClient::getRecords ";
        lastLine = "";
        // Invio il comando al server
        writer.println("records " + Long.toString(localSyncroTime) );
        try {
            risposta= reader.readLine();
            // ERRORE nella prima riga indica un errore del server
            if ("ERRORE".compareTo(risposta) == 0){
                LogFacade.warn(fileStr + "Risposta server con errore");
                risposta = null;
            } else {
                while (!lastLine.equals("endgetrecords")) {
                    lastLine = reader.readLine();
                    // Connessione chiusa prima della fine dei dati
                    if (lastLine == null)
                        return null;
                    if ( !lastLine.equals("endgetrecords") && lastLine.length() > 0 ) {
                        risposta+="\r\n" +lastLine;
                    }
                }

            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
        } catch (Exception e) {
            LogFacade.errorDefault(fileStr + e.getMessage());
        }
        return risposta;
    }

    /**
     * Pulls records changed since localSyncroTime and hands them to SyncroDb.syncRecords; -1 when
     * the fetch or the header read failed.
     */
    public final int syncFromRemoteRecords(long localSyncroTime, boolean cipherOn){
        String fileStr="SyncroClient::syncroLocalFromRemoteRecords ";
        int returnValue=-1;
        String risposta = fetchRecords(localSyncroTime);
        try {
            if (risposta != null) {

                java.io.InputStreamReader is = new java.io.InputStreamReader(new ByteArrayInputStream(risposta.getBytes()));

                CsvReader reader = new CsvReader(is);
                SyncroDb db =new SyncroDb();
                reader.readHeaders(); // Header
                returnValue = db.syncRecords ( reader, cipherOn);
            } else {
                LogFacade.errorDefault(fileStr + "Errore reperimento remote records");
            }
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Unlike the other builders, it takes no time: every record from getAllFullRecords is sent,
     * under the FullRecord header.
     */
    private String localRecordsToString(boolean cipherOn  ){
        StringWriter strRecords = new StringWriter();
        String fileStr= "SyncroClient::localRecordsToString ";
        try{
            CSVWriter writer = new CSVWriter(strRecords);
            writer.writeNext(FullRecord.getFieldNames());

            for ( FullRecord record : database.getAllFullRecords() ) {
                String[] row = record.toRow(cipherOn );
                writer.writeNext( row );
            }
            writer.close();
            return strRecords.toString();
        } catch (IOException e) {
            LogFacade.errorDefault(fileStr  + e.getMessage());
            return null;
        }
    }
    /**
     * Push sequence putrecords, the full CSV, endputrecords; returns the count after PutRecordsOK
     * or -1, so there is no time argument to pass.
     */
    public final int syncRemoteFromLocalRecords(boolean cipherOn){
        String fileStr="SyncroClient::syncroRemoteFromLocalRecords ";
        int returnValue=-1;
        try {
            String risposta = localRecordsToString(   cipherOn );
            if ( risposta == null ){
                sendCommandWait("quit");
                LogFacade.errorDefault( "syncroRemoteFromLocalRecords errore caricamendo localRecords : QUIT");
            }else {
                if (sendCommand("putrecords") == -1) {
                    LogFacade.errorDefault( fileStr + "errore invio comando:putrecords");
                } else {
                    sendRaw(risposta);
                    returnValue = sendCommandWaitResponse("endputrecords", "PutRecordsOK");
                    if (returnValue == -1) {
                        LogFacade.errorDefault( fileStr + "errore invio comando:endputrecords");
                    }
                }
            }
        } catch (IOException e) {
            LogFacade.errorDefault( fileStr + "error " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Writes the text and reads no reply; the return value is always 0.
     */
    private int sendRaw(String str ){
        writer.println(str);
        return 0;
    }

    /**
     * Sends putsyncrotime with the time and both usernames separated by spaces, for example
     * putsyncrotime 12345 u1 u2. Returns true only when the single reply line is exactly
     * SyncroTime OK; a Bye, a closed connection or an I/O error gives false.
     */
    public final boolean commitSyncro(long localTimeToSave, String usernameLocal,String usernameRemote){
        String fileStr="SyncroClient::commitsyncro ";
        boolean saved=false;
        try {
            // putsyncrotime <datetimeutc> <utente locale> <utente remoto>
            String tmpStr= "putsyncrotime " + Long.toString(localTimeToSave) + " "+ usernameLocal;
            tmpStr+=" "+ usernameRemote;
            // La risposta del server conferma il salvataggio
            if (sendCommandWait(tmpStr) != -1 && "SyncroTime OK".equals(lastLine)) {
                saved = true;
            }
        } catch (IOException e) {
            LogFacade.errorDefault( fileStr + "error " + e.getMessage());
        }
        return saved;
    }

}
