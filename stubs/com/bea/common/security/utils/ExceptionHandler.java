/*
 * Stand-in for the host server's helper that raises login failures.
 */
package com.bea.common.security.utils;

import com.bea.common.logger.spi.LoggerSpi;
import javax.security.auth.login.FailedLoginException;

public class ExceptionHandler {

    /**
     * Throws a FailedLoginException with the message; the cause, or the exception itself when it
     * has none, is attached only when propagate is true.
     */
    public static void throwFailedLoginException(LoggerSpi log, String message, boolean propagate,
            Exception exception, Throwable cause) throws FailedLoginException {
        if (log != null && log.isDebugEnabled()) {
            log.debug(message, exception);
        }
        FailedLoginException fle = new FailedLoginException(message);
        if (propagate) {
            fle.initCause(cause != null ? cause : exception);
        }
        throw fle;
    }
}
