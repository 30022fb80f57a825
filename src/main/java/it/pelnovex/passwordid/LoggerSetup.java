/*
 * Builds the log chain once: Logcat first, then the file sink, with tag passwordid and INFO as the
 * minimum level. Later calls do nothing because a sink is already set.
 */
package it.pelnovex.passwordid;

import it.pelnovex.common.logger.FileLogSink;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.common.logger.LogcatSink;

public final class LoggerSetup {
	
    public static void init() {
        if (LogFacade.getSink() == null) {
            LogcatSink logcat = new LogcatSink();
            LogFacade.setSink(logcat);
            LogFacade.setTag("passwordid");
            
            LogFacade.setInfoLevel(); // tolgo quelli verbose
            
            logcat.next = new FileLogSink();
            
        }
    }
}
