package weblogic.security.providers.authentication;

import javax.security.auth.login.LoginException;

/**
 * Login failure because the LDAP server could not be reached, as opposed to rejected credentials.
 */
public class LoginServerUnavailableException extends LoginException {

    /**
     * Only the message is kept; no cause is attached.
     */
    public LoginServerUnavailableException(String msg) {
        super(msg);
    }
}
