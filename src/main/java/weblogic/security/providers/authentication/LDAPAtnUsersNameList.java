package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * The users a search found, named by the user name attribute.
 */
class LDAPAtnUsersNameList extends LDAPAtnNameList {

    /**
     * @param maximumToReturn  most users to list, 0 for no limit
     */
    LDAPAtnUsersNameList(LDAPConnection conn, LDAPAtnDelegate delegate, LDAPSearchResults search,
            int maximumToReturn, LoggerSpi log) throws LDAPException {
        super(conn, delegate, maximumToReturn, log);
        // The limit is checked only after the next entry is read, so a full list reads one entry
        // more from the search and drops it.
        for (LDAPEntry entry = nextEntry(search); entry != null && !isFull(); entry = nextEntry(search)) {
            add(getUserName(entry), entry.getDN(), null);
        }
    }
}
