/*
 * Static entry point for logging: callers pick a level and an optional tag, entries below the
 * configured minimum level are dropped, and the rest go to the head of the sink chain installed
 * with setSink. Until a sink is set, every logging call does nothing.
 */
package it.pelnovex.common.logger;

/**
 * Log centralizzato per tutta l'applicazione. Per ora gestisce solo alcune
 * funzionalita` di base, quali il logging su Logcat e su file
 * 
 */
public final class LogFacade {

	/**
	 * Sink (lavandino) per i messaggi di log, implementato come decorator
	 */
	private static LogSink sink;

	/**
	 * Tag di default per i messaggi (puo` essere sovrascritto)
	 */
	private static String tag = "";

	/**
	 * Livello minimo di enfasi per la stampa dei messaggi
	 */
	private static int level = android.util.Log.VERBOSE;
	
	/**
	 * Raises the minimum to INFO, so VERBOSE and DEBUG entries are dropped from then on, since
	 * Android priority constants rise from VERBOSE to ASSERT; no method here lowers it again.
	 */
	public static void setInfoLevel() {
		level = android.util.Log.INFO;
	}

	/**
	 * Funzione privata per tutti i livelli. Limita l'output in base al livello
	 * minimo impostato
	 * 
	 * @param priority
	 *            - Il livello di severita` del messaggio
	 * @param t
	 *            - Il tag relativo al messaggio (sovrascrive il default)
	 * @param msg
	 *            - Il messaggio di testo
	 * @param tr
	 *            - Un'eccezione per il messaggio
	 */
	private static void log(int priority, String t, String msg, Throwable tr) {
		// Example: with level INFO, a WARN entry passes and a DEBUG one is dropped.
		if (sink != null && priority >= level)
			sink.println(priority, t, msg, tr);
	}

	/**
	 * Impostazione del sink di default
	 * 
	 * @param newsink
	 *            - Il sink della catena di decoratori
	 */
	public static void setSink(LogSink newsink) {
		sink = newsink;
	}

	/**
	 * Setting del tag di default (sovrascrivibile)
	 * 
	 * @param tag
	 *            - Il nuovo tag di default
	 */
	public static void setTag(String tag) {
		LogFacade.tag = tag;
	}

	/**
	 * Public interface for logging info messages to the sink.
	 * 
	 * @param message
	 *            - the message to be logged
	 */
	public static void info(String message) {
		log(android.util.Log.INFO, tag, message, null);
	}
	
	/**
	 * Uses the given tag for this one entry only; the default tag set by setTag stays unchanged.
	 */
	public static void infoTagged(String tag, String message) {
		log(android.util.Log.INFO, tag, message, null);
	}

	/**
	 * Public interface for logging warning messages to the sink.
	 * 
	 * @param message
	 *            - the message to be logged
	 */
	public static void warn(String message) {
		log(android.util.Log.WARN, tag, message, null);
	}

	/**
	 * Public interface for logging error messages to the sink.
	 * 
	 * @param message
	 *            - the message to be logged
	 * @param t
	 *            - an exception to be printed together with the message
	 */
	public static void error(String message,Throwable t) {
		log(android.util.Log.ERROR, tag, message, t);
	}
	
	/**
	 * errorDefault and errorTagged both log at ERROR without a throwable; only error attaches a
	 * stack trace.
	 */
	public static void errorDefault(String message) {
		logError(tag, message);
	}
	
	public static void errorTagged(String tag, String message) {
		logError(tag, message);
	}

	private static void logError(String tag, String message) {
		log(android.util.Log.ERROR, tag, message, null);
	}

	/**
	 * Funzione di ottenimento "in sola lettura" del sink.
	 * 
	 * @return sink - Il sink di logging
	 */
	public static LogSink getSink() {
		return sink;
	}

}
