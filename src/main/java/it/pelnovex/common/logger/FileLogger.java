/*
 * Appends timestamped lines to a per-day log file in an app-named folder on external storage,
 * optionally passing each line through DesCipher first. Each write call opens the file, writes one
 * entry, flushes and closes it through the shared static writer, so no stream stays open between
 * calls; write is synchronized so callers cannot interleave on that writer. The file name and
 * folder are worked out again on every call, so a run that crosses midnight moves on to a new
 * file.
 */
package it.pelnovex.common.logger;

import android.os.Environment;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwords.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * A purpose-built simple file-based logger. Not to be used as a general-purpose
 * logger.
 * 
 */
public final class FileLogger {

	/**
	 * Shared by openLogFile, write and closeWriter; assigned only when the log folder is writable.
	 */
	static PrintWriter writer = null;

	private static void openLogFile() {

		Calendar cal = Calendar.getInstance ();
		long lAnno = cal.get (Calendar.YEAR) ;
		long lMese = 1 + (long) cal.get (Calendar.MONTH) ;
		long lGiorno = cal.get(Calendar.DATE); 
		
		// Builds log_YYYY-MM-DD.log with zero padding: Calendar.MONTH is zero-based, so month
		// index 2 becomes 3 and is written 03, and day 5 becomes 05.
		String startDate = Long.toString(lAnno) + "-" ;
		if (lMese < 10)
			startDate = startDate + "0" + lMese;
		else
			startDate = startDate + lMese;
		if (lGiorno < 10)
			startDate = startDate + "-" + "0" + lGiorno;
		else
			startDate = startDate  + "-" + lGiorno;
		
		String nomeFile = "log_" +  startDate + ".log";

		try {
			
			String nomeApp ="nomeAppNonRicavato";
			// The app name decides the folder; if this lookup throws, the
			// FingerprintSessionManager context is tried, and if that throws too the default
			// string is kept.
			try {
				nomeApp = PasswordID.getAppContext().getString(R.string.app_name);
				

			} catch (Exception e) {
				try {
					nomeApp = FingerprintSessionManager.getContext().getString(R.string.app_name);

				} catch (Exception ex1) {
					// resta il nome di default
				}
			}
			String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + nomeApp;
			File folder = new File(folderPath);
			if(!folder.exists()){
				folder.mkdirs();
			}
			
			// The logger subfolder is used only if it already exists or mkdir succeeds; otherwise
			// the file goes straight into the app folder.
			if(folder.canWrite()) {
				// creo directory di lavoro
				File subFolder = new File(folder,"logger");
				if(!subFolder.exists()){
					if (subFolder.getParent() != null) subFolder.getParentFile().mkdirs();
					if (subFolder.mkdir()) nomeFile = "logger/" + nomeFile ;
				}
				else 	nomeFile = "logger/" + nomeFile ;
				
				// apro file
				File file = new File(folder, nomeFile);
				
				// A new file starts with three header lines giving device model, Android release
				// and the date; an existing one is opened in append mode so earlier entries are
				// kept.
				if ( !file.exists()) {
					// nuovo file con intestazione
					writer = new PrintWriter(new FileWriter(file));
					String deviceName = android.os.Build.MODEL;
					String androidVersion = android.os.Build.VERSION.RELEASE;
					
					writer.write("----- PhoneModel: "+deviceName+" -----\n");
					writer.write("----- AndroidVersion: "+androidVersion+" -----\n");
					writer.write("----- Start Time: "+startDate+" -----\n\n");
				} else {
					
					// apro in append
					writer = new PrintWriter(new FileWriter(file, true));
				}				
			}

		} catch (IOException e) {
			// errori di scrittura del log ignorati
		}
	}

	/**
	 * Selects the encrypted branch in write; static and public, so it applies to every caller at
	 * once.
	 */
	public static boolean encrypted = false;

	/**
	 * Writes a message to the application log file
	 * 
	 * @param tag
	 *            Tag message with specific string
	 * @param msg
	 *            Log message to write to file
	 */
	public static synchronized void write(String tag, String msg) {
		
		if (encrypted)
		{
			openLogFile();
			if(writer != null) {
				// The whole formatted entry, trailing newline included, is handed to
				// encryptDefault and its result is written as returned.
				String lineToEncrypt = formatEntry(tag, msg);
				String encryptedLine = DesCipher.encryptDefault(lineToEncrypt);
				writer.write(encryptedLine);
				writer.flush();
			}
			closeWriter();
		}
		else
		{
			openLogFile();
			if(writer != null) {
				writer.write(formatEntry(tag, msg));
				writer.flush();
			}
			closeWriter();
		}
	}

	/**
	 * Return current time
	 * 
	 * @return Formatted timestamp
	 */
	private static String timestamp() {
		// Produces HH:mm:ss.SSS with zero padding, e.g. 9 h 5 m 7 s 42 ms gives 09:05:07.042,
		// since 42 is below 100 and gets one leading zero.
		String sMillis = "00", sSec = "00", sMin = "00";

		Calendar cal = Calendar.getInstance ();
		long lOra = cal.get (Calendar.HOUR_OF_DAY) ;
		long lMin = cal.get (Calendar.MINUTE) ;
		long lSec = cal.get (Calendar.SECOND) ;
		long lMilli = cal.get (Calendar.MILLISECOND) ;
		
		
		String sHour = Long.toString(lOra) ;
		if (lOra < 10)  sHour="0" + lOra;
		
		
		if (lMin < 10)
			sMin = "0" + lMin;
		else
			sMin = Long.toString(lMin) ;
		
		if (lSec < 10 )
			sSec = "0" + lSec;
		else
			sSec = Long.toString(lSec) ;
		
		if (lMilli < 10)
			sMillis = "00" + lMilli ;
		else
			if (lMilli < 100)
				sMillis = "0" + lMilli ;
			else
				sMillis = Long.toString(lMilli) ;
		
		sMillis = sHour + ":" + sMin + ":" + sSec + "." + sMillis ;
		
		// Aggiungo anche i millisecondi
		
		return sMillis;
	}

	/**
	 * Formats a single log entry
	 * 
	 * @param tag
	 *            Message tag
	 * @param msg
	 *            Actual message text
	 * @return Standard log entry with tag
	 */
	private static String formatEntry(String tag, String msg) {
		// A null or empty tag is left out instead of leaving a double space; a null msg is written
		// as the text null by string concatenation.
		if(tag != null && tag.length() > 0){
		return timestamp() + " " + tag + " " + msg + '\n';
		}
		return timestamp() + " "  + msg + '\n';
	}

	/**
	 * Closes the outstanding log stream
	 */
	private static void closeWriter() {

		if (writer != null) {
			writer.close();
		}
	}
}
