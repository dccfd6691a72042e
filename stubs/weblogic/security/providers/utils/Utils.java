/*
 * Stand-in for the host server's provider utilities: the context handler is dumped to the debug
 * log when the system property weblogic.security.providers.logContextHandler is true.
 */
package weblogic.security.providers.utils;

import com.bea.common.logger.spi.LoggerSpi;
import weblogic.security.service.ContextHandler;

public class Utils {

    public static boolean logContextHandlerEnabled() {
        return Boolean.getBoolean("weblogic.security.providers.logContextHandler");
    }

    public static void logContextHandler(String caller, LoggerSpi log, ContextHandler handler) {
        if (log == null || !log.isDebugEnabled()) {
            return;
        }
        if (handler == null) {
            log.debug(caller + ": no context handler");
            return;
        }
        for (String name : handler.getNames()) {
            log.debug(caller + ": " + name + "=" + handler.getValue(name));
        }
    }
}
