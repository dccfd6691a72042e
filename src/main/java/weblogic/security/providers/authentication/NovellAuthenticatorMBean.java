package weblogic.security.providers.authentication;

/**
 * Configuration of an LDAP authentication provider for Novell eDirectory.
 */
public interface NovellAuthenticatorMBean extends LDAPAuthenticatorMBean {
}
