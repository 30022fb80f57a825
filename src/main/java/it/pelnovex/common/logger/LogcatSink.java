/*
 * Sends each entry to Logcat, then forwards it, with any stack trace appended, to the next sink.
 */
package it.pelnovex.common.logger;

/**
 * Sink (lavandino) di log esterno, che utilizza Logcat
 * 
 */
public final class LogcatSink implements LogSink {

	/**
	 * Public so LoggerSetup can attach the file sink behind Logcat; null ends the chain.
	 */
	public LogSink next;

	/**
	 * @see LogSink#println(int, String, String, Throwable)
	 */
	@Override
	public final void println(int priority, String tag, String msg,
			Throwable throwable) {

		String text = (msg != null ? msg : "");

		// lo stack trace va solo al sink successivo
		if (throwable != null)
			msg += '\n' + android.util.Log.getStackTraceString(throwable);
		android.util.Log.println(priority, tag, text);

		if (this.next != null)
			this.next.println(priority, tag, msg, throwable);
	}
}
