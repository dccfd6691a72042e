package weblogic.security.providers.authentication;

/**
 * Configuration of an LDAP authentication provider for Microsoft Active Directory.
 */
public interface ActiveDirectoryAuthenticatorMBean extends LDAPAuthenticatorMBean {

    /** Whether disabled accounts are filtered out through userAccountControl at login. */
    boolean getRetrieveUserAccountControl();

    /** Whether group memberships are read in one go from the user's tokenGroups attribute. */
    boolean getUseTokenGroupsForGroupMembershipLookup();

    /**
     * Whether results of SID-to-group lookups are kept in a cache.
     */
    boolean getEnableSIDtoGroupLookupCaching();

    /**
     * Most SID-to-group lookups kept in the cache when caching is enabled.
     */
    int getMaxSIDToGroupLookupsInCache();
}
