/*
 * Stand-in for the host server's user name helper.
 */
package com.bea.common.security.utils;

public class UsernameUtils {

    private static final int MAX_LENGTH = 50;

    /**
     * Cuts a long name for log messages, marking the cut with "...".
     */
    public static String getTruncatedUsername(String username) {
        if (username == null || username.length() <= MAX_LENGTH) {
            return username;
        }
        return username.substring(0, MAX_LENGTH) + "...";
    }
}
