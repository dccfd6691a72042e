/*
 * Stand-in for the host server's exception of a failed password validation.
 */
package com.bea.common.security.service;

public class ValidationFailedException extends Exception {

    public ValidationFailedException(String message) {
        super(message);
    }
}
