/*
 * Stand-in for the host server's configuration of the group membership hierarchy cache.
 */
package weblogic.management.security.authentication;

public interface GroupMembershipHierarchyCacheMBean {

    boolean getEnableGroupMembershipLookupHierarchyCaching();

    int getMaxGroupHierarchiesInCache();

    int getGroupHierarchyCacheTTL();
}
