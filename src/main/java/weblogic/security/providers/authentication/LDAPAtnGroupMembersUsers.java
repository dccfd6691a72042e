package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * The users of a group, through its nested groups and member URLs. This is not a cursor: the
 * delegate keeps the connection and returns it itself.
 */
class LDAPAtnGroupMembersUsers extends LDAPAtnNameList {

    /**
     * The search is consumed by the first getUsers call.
     */
    private final LDAPSearchResults search;
    private final String userNameWildcard;
    private final String groupName;
    private boolean collected;

    /**
     * @param search  the group, read with the static member DN and member URL attributes
     * @param userNameWildcard  user names to list, '*' matching any run of characters; null for all
     * @param maximumToReturn  most users to list, 0 for no limit
     */
    LDAPAtnGroupMembersUsers(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults search,
            String userNameWildcard, LoggerSpi log, int maximumToReturn, String groupName) {
        super(conn, delegate, maximumToReturn, log);
        this.search = search;
        this.userNameWildcard = userNameWildcard;
        this.groupName = groupName;
    }

    /**
     * @return the names of the users of the group, each once
     */
    String[] getUsers() throws LDAPException {
        // Collection runs once. Later calls return the same names without touching the directory.
        if (!collected) {
            collected = true;
            collect();
        }
        return getNames();
    }

    /**
     * The connection belongs to the delegate, so nothing is returned here.
     */
    @Override
    synchronized void close() {
    }

    /**
     * Walks the group and its nested groups breadth first; each group is read once, which also
     * stops cycles.
     */
    private void collect() throws LDAPException {
        LDAPEntry first = nextEntry(search);
        if (first == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("list users of group " + groupName + " (" + first.getDN() + ")");
        }
        Set<String> seenGroups = new HashSet<String>();
        // The starting group is marked as seen first, so a nested group that refers back to it is
        // not read again.
        seenGroups.add(dnKey(first.getDN()));
        Deque<LDAPEntry> groups = new ArrayDeque<LDAPEntry>();
        groups.add(first);
        // Stops as soon as the limit is reached, even when groups are still queued.
        while (!groups.isEmpty() && !isFull()) {
            LDAPEntry group = groups.remove();
            for (String memberDN : getValues(group, delegate.getStaticMemberDNAttribute())) {
                if (isFull()) {
                    return;
                }
                LDAPEntry member = readMember(memberDN);
                if (member == null) {
                    continue;
                }
                if (isUser(member)) {
                    String name = getUserName(member);
                    // isUser has already found a user name, so name is not null here.
                    if (matches(name, userNameWildcard)) {
                        add(name, member.getDN(), null);
                    }
                } else if (seenGroups.add(dnKey(member.getDN()))) {
                    // The member is read again so that its static member and member URL attributes
                    // are present.
                    LDAPEntry nested = readGroupWithMembers(member.getDN());
                    if (nested != null) {
                        groups.add(nested);
                    }
                }
            }
            // Member URL users of each group are added after its static members.
            addMemberURLUsers(group, userNameWildcard);
        }
    }

    /**
     * @return the group with its member attributes, or null when it no longer exists
     */
    private LDAPEntry readGroupWithMembers(String groupDN) throws LDAPException {
        try {
            return delegate.getGroupWithMemberAttrs(conn, groupDN);
        } catch (LDAPException e) {
            rethrowUnlessMissing(e, groupDN);
            return null;
        }
    }
}
