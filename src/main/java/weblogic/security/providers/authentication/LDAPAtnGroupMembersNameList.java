package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * The direct members of a group whose names match a wildcard: its static members (users and
 * groups) and the users its member URLs select.
 */
class LDAPAtnGroupMembersNameList extends LDAPAtnNameList {

    /**
     * @param search  the group, read with the static member DN and member URL attributes
     * @param wildcard  names to list, '*' matching any run of characters
     * @param max  most members to list, 0 for no limit
     */
    LDAPAtnGroupMembersNameList(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults search,
            String wildcard, int max, String groupName, LoggerSpi log) throws LDAPException {
        super(conn, delegate, max, log);
        // Only the first entry of the search is used. Without one, the list stays empty.
        LDAPEntry group = nextEntry(search);
        if (group == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("list members of group " + groupName + " (" + group.getDN() + ")");
        }
        for (String memberDN : getValues(group, delegate.getStaticMemberDNAttribute())) {
            // Checking before each read means no member is fetched once the limit is reached.
            if (isFull()) {
                return;
            }
            LDAPEntry member = readMember(memberDN);
            if (member == null) {
                continue;
            }
            // Nested groups are listed by name only; their own members are not expanded here.
            String name = isUser(member) ? getUserName(member) : getGroupName(member);
            if (name != null && matches(name, wildcard)) {
                add(name, member.getDN(), null);
            }
        }
        // Member URL users come after the static members, so under a limit the static members take
        // the places first.
        addMemberURLUsers(group, wildcard);
    }
}
