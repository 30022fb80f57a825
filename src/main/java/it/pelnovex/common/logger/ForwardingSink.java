/*
 * Passes each log line unchanged to the sink set as next, so sinks form a chain. Until setNext
 * gives a sink, or after it is given null, lines are dropped.
 */
package it.pelnovex.common.logger;

public class ForwardingSink implements LogSink {

	private LogSink mNext;

	public LogSink getNext() {
		return mNext;
	}

	/**
	 * @see LogSink#println(int, String, String, Throwable)
	 */
	@Override
	public void println(int priority, String tag, String msg, Throwable tr) {
		// Chiamata al sink successivo
		if (mNext != null) mNext.println(priority, tag, msg, tr);
	}

	public void setNext(LogSink next) {
		this.mNext = next;
	}
}
