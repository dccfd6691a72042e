/*
 * Stand-in for the host server's NotFoundException of the user and group editors.
 */
package weblogic.management.utils;

public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }

    public Throwable getNested() {
        return getCause();
    }
}
