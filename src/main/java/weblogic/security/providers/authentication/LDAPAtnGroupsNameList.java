package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * The groups a search found, named by the static group name attribute, or the dynamic one when
 * the static one is absent.
 */
class LDAPAtnGroupsNameList extends LDAPAtnNameList {

    /**
     * @param maximumToReturn  most groups to list, 0 for no limit
     */
    LDAPAtnGroupsNameList(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults search,
            int maximumToReturn, LoggerSpi log) throws LDAPException {
        super(conn, delegate, maximumToReturn, log);
        // With the limit in the loop condition, the rest of the search is left unread once the
        // list is full. add skips groups with no name and duplicate DNs.
        for (LDAPEntry entry = nextEntry(search); entry != null && !isFull(); entry = nextEntry(search)) {
            add(getGroupName(entry), entry.getDN(), null);
        }
    }
}
