package weblogic.security.providers.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

import netscape.ldap.LDAPEntry;

/**
 * Bounded cache from an encoded Active Directory SID to its group entry. When full, the least
 * recently used entry is dropped. Entries do not expire.
 */
class ActiveDirectorySIDToGroupCache {

    private final Map<String, LDAPEntry> entries;

    ActiveDirectorySIDToGroupCache(final int max) {
        // Access order makes every get count as a use, so eviction drops the least recently read
        // entry.
        entries = new LinkedHashMap<String, LDAPEntry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, LDAPEntry> eldest) {
                // With max 0 or less, every put is evicted at once and nothing stays cached.
                return size() > max;
            }
        };
    }

    /**
     * Returns the cached group entry for the SID, or null if none is cached.
     */
    synchronized LDAPEntry getGroupName(String encodedSID) {
        // Even in an access-ordered map a get reorders entries, so reads need the lock as well.
        return entries.get(encodedSID);
    }

    synchronized void putGroupName(String encodedSID, LDAPEntry entry) {
        entries.put(encodedSID, entry);
    }
}
