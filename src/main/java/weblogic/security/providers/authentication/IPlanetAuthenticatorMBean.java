package weblogic.security.providers.authentication;

/**
 * Configuration of an LDAP authentication provider for iPlanet directory servers.
 */
public interface IPlanetAuthenticatorMBean extends LDAPAuthenticatorMBean {

    /** Whether groups of a user are also found through the memberuid attribute. */
    boolean getUseMemberuidForGroupSearch();

    /** Filter finding the groups whose memberuid holds a user name. */
    String getGroupFromUserFilterForMemberuid();
}
