package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;
import netscape.ldap.util.DN;

/**
 * The groups a user or group belongs to: the static groups the search found, for a user also its
 * dynamic groups, and for a group with hierarchical memberships its parent group in the DN tree.
 */
class LDAPAtnMemberGroupsNameList extends LDAPAtnNameList {

    /**
     * @param search  the static groups holding memberDN
     * @param isGroup  true when memberDN is a group, false for a user
     * @param max  most groups to list, 0 for no limit
     */
    LDAPAtnMemberGroupsNameList(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults search,
            boolean isGroup, String memberDN, int max, LoggerSpi log) throws LDAPException {
        super(conn, delegate, max, log);
        // Static groups come first, so under a limit they take the places before dynamic or parent
        // groups.
        for (LDAPEntry entry = nextEntry(search); entry != null && !isFull(); entry = nextEntry(search)) {
            addGroup(entry);
        }
        // For a user, the member-of attribute takes precedence. All dynamic groups are scanned
        // only when that attribute is not configured.
        if (!isGroup) {
            if (delegate.getUserDynamicGroupDNAttribute() != null) {
                addMemberOfGroups(memberDN);
            } else if (delegate.getDynamicGroupObjectClass() != null) {
                addDynamicGroups(memberDN);
            }
        } else if (delegate.getHierarchyGroupMemberships()) {
            addParentGroup(memberDN);
        }
    }

    /**
     * @return the GUID of the current group, or null
     */
    String getCurrentGuid() {
        return getCurrentEntryGuid();
    }

    private void addGroup(LDAPEntry group) {
        add(getGroupName(group), group.getDN(), delegate.getGuid(group));
    }

    /**
     * Adds the group entry groupDN, unless it does not exist.
     */
    private void addGroup(String groupDN) throws LDAPException {
        try {
            addGroup(delegate.getGroupEntry(conn, groupDN));
        } catch (LDAPException e) {
            // A group DN that no longer exists is skipped. Any other failure propagates.
            rethrowUnlessMissing(e, groupDN);
        }
    }

    /**
     * Adds the groups listed in the user's dynamic group DN attribute.
     */
    private void addMemberOfGroups(String userDN) throws LDAPException {
        LDAPEntry user = delegate.getUserMemberOfEntry(conn, userDN);
        // getValues returns an empty array for a null user entry, so nothing is added then.
        for (String groupDN : getValues(user, delegate.getUserDynamicGroupDNAttribute())) {
            if (isFull()) {
                return;
            }
            addGroup(groupDN);
        }
    }

    /**
     * Adds the dynamic groups one of whose member URLs selects the user.
     */
    private void addDynamicGroups(String userDN) throws LDAPException {
        String urlAttr = delegate.getDynamicMemberURLAttribute();
        if (urlAttr == null) {
            return;
        }
        LDAPSearchResults groups = delegate.getAllDynamicGroups(conn);
        // This reads every dynamic group and tests each of its URLs, so its cost grows with the
        // number of dynamic groups.
        for (LDAPEntry group = nextEntry(groups); group != null && !isFull(); group = nextEntry(groups)) {
            for (String value : getValues(group, urlAttr)) {
                LDAPUrl url = parseMemberURL(value);
                if (url != null && delegate.isUserInURL(userDN, url)) {
                    addGroup(group);
                    // One matching URL is enough; the break keeps the group from being tested
                    // again.
                    break;
                }
            }
        }
    }

    /**
     * Adds the parent entry of the group when it is itself a group.
     */
    private void addParentGroup(String groupDN) throws LDAPException {
        // For example, "cn=sub,cn=top,ou=groups" has the parent "cn=top,ou=groups".
        DN parent = new DN(groupDN).getParent();
        // A group DN with a single RDN has an empty parent, which is not looked up.
        if (parent.countRDNs() > 0) {
            addGroup(parent.toString());
        }
    }
}
