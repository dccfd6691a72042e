/*
 * Stand-in for the host server's exception of a refused configuration change.
 */
package weblogic.descriptor;

public class BeanUpdateRejectedException extends Exception {

    public BeanUpdateRejectedException(String message) {
        super(message);
    }
}
