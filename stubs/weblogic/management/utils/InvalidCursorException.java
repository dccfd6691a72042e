/*
 * Stand-in for the host server's InvalidCursorException of the user and group editors.
 */
package weblogic.management.utils;

public class InvalidCursorException extends Exception {

    public InvalidCursorException(String message) {
        super(message);
    }

    public Throwable getNested() {
        return getCause();
    }
}
