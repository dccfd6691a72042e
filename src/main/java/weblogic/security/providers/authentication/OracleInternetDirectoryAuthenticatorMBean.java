package weblogic.security.providers.authentication;

/**
 * Configuration of an LDAP authentication provider for Oracle Internet Directory.
 */
public interface OracleInternetDirectoryAuthenticatorMBean extends LDAPAuthenticatorMBean {

    /** Whether the user's enabled and locked attributes are checked at lookup. */
    boolean getCheckUserEnabledAttribute();
}
