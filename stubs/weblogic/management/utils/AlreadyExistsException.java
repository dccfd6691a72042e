/*
 * Stand-in for the host server's AlreadyExistsException of the user and group editors.
 */
package weblogic.management.utils;

public class AlreadyExistsException extends Exception {

    public AlreadyExistsException(String message) {
        super(message);
    }
}
