package weblogic.security.providers.authentication;

/**
 * Unchecked failure of an LDAP operation in {@link LDAPAtnDelegate}. The underlying exception,
 * typically a netscape.ldap.LDAPException, is kept as the cause.
 */
public class LDAPAtnDelegateException extends RuntimeException {

    public LDAPAtnDelegateException(String msg) {
        super(msg);
    }

    public LDAPAtnDelegateException(String msg, Throwable nested) {
        super(msg, nested);
    }

    /**
     * Returns the exception this one wraps, or null.
     */
    public Throwable getNested() {
        // Same as getCause. It is null when built with the message-only constructor.
        return getCause();
    }
}
