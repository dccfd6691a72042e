/*
 * Stand-in for the host server's InvalidParameterException of the user and group editors.
 */
package weblogic.management.utils;

public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException(Throwable nested) {
        super(nested);
    }

    public Throwable getNested() {
        return getCause();
    }
}
