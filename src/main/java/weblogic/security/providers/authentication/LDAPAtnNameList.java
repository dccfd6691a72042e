package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;
import netscape.ldap.util.DN;

/**
 * Names (with their DNs) read from LDAP and walked with a cursor. Subclasses collect the entries
 * in their constructors. The list owns its connection and gives it back to the delegate on close.
 */
abstract class LDAPAtnNameList {

    /** One name of the list. */
    private static final class Entry {
        final String name;
        final String dn;
        final String guid;

        Entry(String name, String dn, String guid) {
            this.name = name;
            this.dn = dn;
            this.guid = guid;
        }
    }

    protected final LDAPConnection conn;
    protected final LDAPAtnDelegate delegate;
    protected final LoggerSpi log;
    private final int maximum;
    /**
     * Entries stay in the order they were added, and the cursor walks them in that order.
     */
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Holds the dnKey of every added entry, so a DN is listed once whatever its case or spacing.
     */
    private final Set<String> dnKeys = new HashSet<String>();
    private int current;
    private boolean closed;

    /**
     * @param maximum  most entries to keep, 0 for no limit
     */
    LDAPAtnNameList(LDAPConnection conn, LDAPAtnDelegate delegate, int maximum, LoggerSpi log) {
        this.conn = conn;
        this.delegate = delegate;
        this.maximum = maximum;
        this.log = log;
    }

    LDAPAtnDelegate getDelegate() {
        return delegate;
    }

    /**
     * The entries are read already; LDAPException is declared for the cursor protocol.
     */
    synchronized boolean haveCurrent() throws LDAPException {
        return haveCurrentEntry();
    }

    synchronized void advance() {
        // The cursor stops at the end, so advancing past it again does nothing.
        if (current < entries.size()) {
            current++;
        }
    }

    /**
     * @return the current name, or null past the end
     */
    synchronized String getCurrentName() throws LDAPException {
        Entry entry = currentEntry();
        return entry == null ? null : entry.name;
    }

    /**
     * @return the DN of the current name, or null past the end
     */
    synchronized String getCurrentDNName() throws LDAPException {
        Entry entry = currentEntry();
        return entry == null ? null : entry.dn;
    }

    /**
     * Ends the list and returns its connection to the delegate; later calls do nothing.
     */
    synchronized void close() {
        // The connection is handed back at most once, however often close is called.
        if (closed) {
            return;
        }
        closed = true;
        // With closed set and the entries cleared, haveCurrent is false and the getters return
        // null.
        entries.clear();
        delegate.returnConnection(conn);
    }

    /**
     * @return the GUID of the current entry, or null
     */
    protected synchronized String getCurrentEntryGuid() {
        Entry entry = currentEntry();
        return entry == null ? null : entry.guid;
    }

    private Entry currentEntry() {
        return haveCurrentEntry() ? entries.get(current) : null;
    }

    private boolean haveCurrentEntry() {
        return !closed && current < entries.size();
    }

    /**
     * Adds a name unless it is null, its DN is in the list already or the list is full.
     */
    protected synchronized void add(String name, String dn, String guid) {
        // isFull is tested before dnKeys.add, so a DN rejected because the list is full is not
        // recorded as seen.
        if (name == null || isFull() || !dnKeys.add(dnKey(dn))) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("name list adds " + name + " (" + dn + ")");
        }
        entries.add(new Entry(name, dn, guid));
    }

    protected synchronized boolean isFull() {
        // A maximum of 0 or less means no limit. With 3, the fourth add is refused.
        return maximum > 0 && entries.size() >= maximum;
    }

    /**
     * @return the names collected so far
     */
    protected synchronized String[] getNames() {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).name;
        }
        return names;
    }

    /**
     * DNs that differ only in case or spacing give the same key.
     */
    static String dnKey(String dn) {
        DN parsed = new DN(dn);
        // When the text parses into no RDN, the trimmed text itself is the key.
        String text = parsed.countRDNs() > 0 ? parsed.toString() : dn.trim();
        // Locale.ROOT keeps keys the same on every default locale.
        return text.toLowerCase(Locale.ROOT);
    }

    /**
     * The next entry of the search, or null at its end. A size limit reached also ends it.
     */
    protected LDAPEntry nextEntry(LDAPSearchResults search) throws LDAPException {
        // A null search counts as an empty one.
        if (search == null || !search.hasMoreElements()) {
            return null;
        }
        try {
            return search.next();
        } catch (LDAPException e) {
            // Entries read before the size limit stay in the list. Every other result code
            // propagates.
            if (e.getLDAPResultCode() != LDAPException.SIZE_LIMIT_EXCEEDED) {
                throw e;
            }
            if (log.isDebugEnabled()) {
                log.debug("search ended at the size limit", e);
            }
            return null;
        }
    }

    /**
     * Rethrows e unless it says that the entry dn does not exist (any more).
     */
    protected void rethrowUnlessMissing(LDAPException e, String dn) throws LDAPException {
        // NO_SUCH_OBJECT covers, for example, a member DN still listed in a group after its entry
        // was deleted.
        if (e.getLDAPResultCode() != LDAPException.NO_SUCH_OBJECT) {
            throw e;
        }
        if (log.isDebugEnabled()) {
            log.debug("entry " + dn + " not found, skipped");
        }
    }

    /**
     * Reads a static member of a group with delegate.getGroupMemberEntry.
     *
     * @return the member entry, or null when it no longer exists
     */
    protected LDAPEntry readMember(String dn) throws LDAPException {
        try {
            return delegate.getGroupMemberEntry(conn, dn);
        } catch (LDAPException e) {
            rethrowUnlessMissing(e, dn);
            return null;
        }
    }

    /**
     * @return the first value of the attribute, or null
     */
    static String getFirstValue(LDAPEntry entry, String attrName) {
        String[] values = getValues(entry, attrName);
        return values.length > 0 ? values[0] : null;
    }

    /**
     * @return the values of the attribute, empty when there are none
     */
    static String[] getValues(LDAPEntry entry, String attrName) {
        // A null entry or attribute name gives no values, so unconfigured attributes simply yield
        // nothing.
        if (entry == null || attrName == null) {
            return new String[0];
        }
        LDAPAttribute attr = entry.getAttribute(attrName);
        String[] values = attr == null ? null : attr.getStringValueArray();
        return values == null ? new String[0] : values;
    }

    protected String getUserName(LDAPEntry entry) {
        return getFirstValue(entry, delegate.getUserNameAttribute());
    }

    /**
     * The static group name, or the dynamic one when the static one is absent.
     */
    protected String getGroupName(LDAPEntry entry) {
        String name = getFirstValue(entry, delegate.getStaticGroupNameAttribute());
        return name != null ? name : getFirstValue(entry, delegate.getDynamicGroupNameAttribute());
    }

    /**
     * A user has the user name attribute and lies under the user base DN; other entries are
     * taken as groups.
     */
    protected boolean isUser(LDAPEntry entry) {
        // An entry without the user name attribute is always treated as a group.
        if (getUserName(entry) == null) {
            return false;
        }
        String userBaseDN = delegate.getUserBasseDN();
        // With no user base DN, any entry that has the user name attribute counts as a user.
        return userBaseDN == null || new DN(entry.getDN()).isDescendantOf(new DN(userBaseDN));
    }

    /**
     * Case-insensitive match where '*' stands for any run of characters; a null wildcard matches
     * everything.
     */
    static boolean matches(String name, String wildcard) {
        if (wildcard == null) {
            return true;
        }
        // Both sides are lowercased with Locale.ROOT, so "ALICE" matches "a*".
        String n = name.toLowerCase(Locale.ROOT);
        String w = wildcard.toLowerCase(Locale.ROOT);
        int ni = 0;
        int wi = 0;
        int star = -1;
        int mark = 0;
        // At each '*' the position is remembered, and a mismatch retries one character further.
        // For example, "a*c" against "abbc" retries at b, b and then c, and matches.
        while (ni < n.length()) {
            if (wi < w.length() && w.charAt(wi) == '*') {
                star = wi++;
                mark = ni;
            } else if (wi < w.length() && w.charAt(wi) == n.charAt(ni)) {
                wi++;
                ni++;
            } else if (star >= 0) {
                wi = star + 1;
                ni = ++mark;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty rest, so "ab*" matches "ab".
        while (wi < w.length() && w.charAt(wi) == '*') {
            wi++;
        }
        return wi == w.length();
    }

    /**
     * @return the parsed member URL, or null (logged) when it is malformed
     */
    protected LDAPUrl parseMemberURL(String value) {
        try {
            return new LDAPUrl(value);
        } catch (MalformedURLException e) {
            if (log.isDebugEnabled()) {
                log.debug("malformed member URL " + value + " skipped", e);
            }
            return null;
        }
    }

    /**
     * @return the base DN of the URL, "" for the root
     */
    static String getBaseDN(LDAPUrl url) {
        // A URL without a DN searches from the root.
        return url.getDN() == null ? "" : url.getDN();
    }

    /**
     * Adds the users that the member URLs of the group select, named by the user name attribute,
     * when the name matches the wildcard.
     */
    protected void addMemberURLUsers(LDAPEntry group, String wildcard) throws LDAPException {
        // Without a member URL attribute configured, getValues is empty and no users are added.
        for (String value : getValues(group, delegate.getDynamicMemberURLAttribute())) {
            LDAPUrl url = parseMemberURL(value);
            // A malformed URL is skipped and the remaining URLs are still used.
            if (url == null) {
                continue;
            }
            LDAPSearchResults users =
                delegate.getUsersInFilter(conn, getBaseDN(url), url.getFilter(), url.getScope());
            for (LDAPEntry user = nextEntry(users); user != null && !isFull(); user = nextEntry(users)) {
                String name = getUserName(user);
                if (name != null && matches(name, wildcard)) {
                    add(name, user.getDN(), null);
                }
            }
            // Stops before the next URL's search once the list is full.
            if (isFull()) {
                return;
            }
        }
    }
}
