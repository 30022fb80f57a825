/*
 * Contract for one link in the log chain: each implementation handles an entry and may pass it on
 * to a following sink.
 */
package it.pelnovex.common.logger;

public interface LogSink {

	/**
	 * Logga un caso, scrivendolo nel sink
	 * @param priority - La priorita`
	 * @param tag - Il TAG del msg
	 * @param msg - Il messaggio
	 * @param throwable - Un'eccezione (o null)
	 */
	public void println(int priority, String tag, String msg,Throwable throwable);
}
