package weblogic.security.providers.authentication;

import weblogic.management.security.ProviderMBean;
import weblogic.management.security.authentication.GroupMembershipHierarchyCacheMBean;

/**
 * Configuration of an LDAP authentication provider, as read by {@link LDAPAtnDelegate}.
 */
public interface LDAPAuthenticatorMBean
        extends ProviderMBean, GroupMembershipHierarchyCacheMBean {

    // Server connection

    /** Host name of the LDAP server. */
    String getHost();

    /**
     * With SSLEnabled this is the port of an LDAPS listener; a change while the delegate runs
     * sends new connections to the new port.
     */
    int getPort();

    boolean isSSLEnabled();

    /** DN used to bind to the server. */
    String getPrincipal();

    /** Password used with the principal to bind. */
    String getCredential();

    /**
     * Connections to the servers.
     */
    int getConnectionRetryLimit();

    /** Connect timeout in seconds, 0 for none. */
    int getConnectTimeout();

    int getConnectionPoolSize();

    /** Delay before a parallel connection attempt to the next host, 0 for none. */
    int getParallelConnectDelay();

    /** Time limit on searches, 0 for none. */
    int getResultsTimeLimit();

    /**
     * Referrals met in a search are followed only when this is set.
     */
    boolean isKeepAliveEnabled();

    boolean isFollowReferrals();

    /**
     * When set, connections to a referred server bind anonymously instead of as the principal.
     */
    boolean isBindAnonymouslyOnReferrals();

    // Cache

    boolean isCacheEnabled();

    /** Cache size in kilobytes. */
    int getCacheSize();

    /** Cache entry lifetime in seconds. */
    int getCacheTTL();

    /**
     * With this set, getUserCacheStats counts queries and hits on the user cache.
     */
    boolean getEnableCacheStatistics();

    // Users

    String getUserObjectClass();

    String getUserNameAttribute();

    String getGuidAttribute();

    /**
     * Left null, dynamic membership is found by matching the groups' member URLs.
     */
    String getUserDynamicGroupDNAttribute();

    String getUserBaseDN();

    /** "subtree" or "onelevel". */
    String getUserSearchScope();

    String getUserFromNameFilter();

    String getAllUsersFilter();

    boolean getUseRetrievedUserNameAsPrincipal();

    boolean getRetrievePrincipalFromUserDN();

    // Groups

    String getGroupBaseDN();

    boolean getMatchGroupBaseDN();

    /** "subtree" or "onelevel". */
    String getGroupSearchScope();

    String getGroupFromNameFilter();

    String getAllGroupsFilter();

    String getStaticGroupObjectClass();

    String getStaticGroupNameAttribute();

    String getStaticMemberDNAttribute();

    String getStaticGroupDNsfromMemberDNFilter();

    String getDynamicGroupObjectClass();

    String getDynamicGroupNameAttribute();

    String getDynamicMemberURLAttribute();

    /** "unlimited", "limited" or "off". */
    String getGroupMembershipSearching();

    int getMaxGroupMembershipSearchLevel();

    boolean getIgnoreDuplicateMembership();
}
