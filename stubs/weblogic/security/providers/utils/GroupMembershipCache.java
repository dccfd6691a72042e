/*
 * Stand-in for the host server's group membership hierarchy cache: a bounded map from a group
 * name to the groups it belongs to, whose entries expire, least recently used out first.
 */
package weblogic.security.providers.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import weblogic.security.utils.CacheStatistics;

public class GroupMembershipCache {

    private final int ttlMillis;
    private final boolean caseSensitive;
    private final LinkedHashMap<String, Object[]> entries;
    private CacheStatistics statistics;

    public GroupMembershipCache(final int maxEntries, int ttlSeconds, boolean caseSensitive) {
        this.ttlMillis = ttlSeconds * 1000;
        this.caseSensitive = caseSensitive;
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > maxEntries;
            }
        };
    }

    private String key(String groupName) {
        return caseSensitive ? groupName : groupName.toLowerCase();
    }

    /**
     * The groups cached for the group, or null when none are cached or they have expired.
     */
    public synchronized Vector getGroupMembership(String groupName) {
        Object[] entry = entries.get(key(groupName));
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) entry[0]) {
            entries.remove(key(groupName));
            return null;
        }
        return (Vector) entry[1];
    }

    public synchronized void putGroupMembership(String groupName, Vector groups) {
        entries.put(key(groupName), new Object[] {System.currentTimeMillis() + ttlMillis, groups});
    }

    public synchronized void removeEntry(String groupName) {
        entries.remove(key(groupName));
    }

    public synchronized void clear() {
        entries.clear();
    }

    public void createStatistics() {
        statistics = new CacheStatistics();
    }

    public CacheStatistics getStatistics() {
        return statistics;
    }

    public void incGrpCacheQueries() {
        if (statistics != null) statistics.incQueries();
    }

    public void incGrpCacheHits() {
        if (statistics != null) statistics.incHits();
    }
}
