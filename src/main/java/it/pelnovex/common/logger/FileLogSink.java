/*
 * Writes each log entry to the daily log file with a one-letter priority prefix on the tag, then
 * forwards the call to the next sink in the chain if there is one.
 */
package it.pelnovex.common.logger;

public final class FileLogSink implements LogSink {

	private LogSink next;

	/**
	 * @see LogSink#println(int, String, String, Throwable)
	 */
	@Override
	public final void println(int priority, String tag, String msg,
			Throwable throwable) {
		// Captured before the stack trace is appended, so the file receives only the message text;
		// a null message becomes an empty one.
		String text = (msg != null ? msg : "");

		// Collega un'eccezione al msg (se c'`e`) per il sink successivo
		if (throwable != null)
			msg += '\n' + android.util.Log.getStackTraceString(throwable);

		// Aggiunto per distinguere le priorita`

		String mPrio = "";
		// Maps the Android priority to one letter, e.g. ERROR with tag passwordid gives "E
		// passwordid"; an unknown priority leaves the prefix empty, giving " passwordid".
		switch (priority) {
		case android.util.Log.ASSERT:
			mPrio = "A";
			break;
		case android.util.Log.DEBUG:
			mPrio = "D";
			break;
		case android.util.Log.ERROR:
			mPrio = "E";
			break;
		case android.util.Log.INFO:
			mPrio = "I";
			break;
		case android.util.Log.VERBOSE:
			mPrio = "V";
			break;
		case android.util.Log.WARN:
			mPrio = "W";
			break;
		default:
			break;
		}

		// TAG Modificato
		String prioTag = mPrio + " " + tag;

		// Scrittura su file
		FileLogger.write(prioTag, text);

		// Chiamata al sink successivo
		if (this.next != null)
			next.println(priority, tag, msg, throwable);
	}
}
