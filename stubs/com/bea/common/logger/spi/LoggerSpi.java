/*
 * Stand-in for the host server's logger interface.
 */
package com.bea.common.logger.spi;

public interface LoggerSpi {

    boolean isDebugEnabled();

    void debug(Object msg);

    void debug(Object msg, Throwable t);
}
