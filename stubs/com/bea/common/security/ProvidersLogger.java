/*
 * Stand-in for the host server's provider message catalog: each log... method writes the
 * message built from its arguments through the logger it is given.
 */
package com.bea.common.security;

import com.bea.common.logger.spi.LoggerSpi;

public class ProvidersLogger {

    public static void logCannotGetCallbackHandler(LoggerSpi log, String module, String exc) {
        if (log != null) {
            log.debug(module + " can not get the context handler from the callback handler: " + exc);
        }
    }

    public static void logLdapConnectionFailedWarning(LoggerSpi log, String provider, String ldapType,
            String host, int port, String message) {
        if (log != null) {
            log.debug("Provider " + provider + " failed to connect to " + ldapType + "//" + host + ":" + port + ": " + message);
        }
    }
}
