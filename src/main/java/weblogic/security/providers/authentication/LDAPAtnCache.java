package weblogic.security.providers.authentication;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weblogic.security.utils.CacheStatistics;

/**
 * Bounded cache of user and group lookups: DNs, retrieved names, GUIDs and a user's member
 * groups. Entries expire a fixed time after they were put; when the cache is full, the least
 * recently used entry is dropped. Storing null removes the entry.
 */
public class LDAPAtnCache {

    /** Which kind of directory object a name denotes, for {@link #removeEntry}. */
    public enum Type { User, Group }

    /**
     * A user and a group with the same name get separate keys, because the kind is part of the
     * key.
     */
    private enum Kind { USER_DN, GROUP_DN, USER_NAME, GROUP_NAME, USER_GUID, GROUP_GUID, MEMBER_GROUPS }

    /** The two flags are only used by USER_DN keys. */
    private record Key(Kind kind, String name, boolean withFilter, boolean enabledCheck) {
    }

    private record Value(Object value, long expires) {
    }

    private final Map<Key, Value> entries;
    private final long ttlMillis;
    private CacheStatistics statistics;

    public LDAPAtnCache(final int maxEntries, int ttlSeconds) {
        // Multiplying by 1000L keeps the product in long. For example, 60 seconds gives 60000 ms.
        ttlMillis = ttlSeconds * 1000L;
        // Access order turns eviction into least-recently-used, and every get is a structural
        // change; hence all access is synchronized.
        entries = new LinkedHashMap<Key, Value>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Key, Value> eldest) {
                // With maxEntries 0 or less, nothing stays cached.
                return size() > maxEntries;
            }
        };
    }

    public String getUserDN(String user, boolean withFilter, boolean enabledCheck) {
        return (String) get(new Key(Kind.USER_DN, user, withFilter, enabledCheck));
    }

    public void putUserDN(String user, boolean withFilter, boolean enabledCheck, String dn) {
        put(new Key(Kind.USER_DN, user, withFilter, enabledCheck), dn);
    }

    public String getGroupDN(String group) {
        return (String) get(key(Kind.GROUP_DN, group));
    }

    public void putGroupDN(String group, String dn) {
        put(key(Kind.GROUP_DN, group), dn);
    }

    public String getRetrievedName(String name, boolean isUser) {
        return (String) get(key(isUser ? Kind.USER_NAME : Kind.GROUP_NAME, name));
    }

    public void putRetrievedName(String name, boolean isUser, String retrievedName) {
        put(key(isUser ? Kind.USER_NAME : Kind.GROUP_NAME, name), retrievedName);
    }

    public String getGUID(String name, boolean isUser) {
        return (String) get(key(isUser ? Kind.USER_GUID : Kind.GROUP_GUID, name));
    }

    public void putGUID(String name, boolean isUser, String guid) {
        put(key(isUser ? Kind.USER_GUID : Kind.GROUP_GUID, name), guid);
    }

    @SuppressWarnings("unchecked")
    public List<String> getUserMemberGroups(String user) {
        return (List<String>) get(key(Kind.MEMBER_GROUPS, user));
    }

    public void putUserMemberGroups(String user, List<String> groups) {
        put(key(Kind.MEMBER_GROUPS, user), groups);
    }

    public synchronized void clearUserMemberGroups(String user) {
        entries.remove(key(Kind.MEMBER_GROUPS, user));
    }

    /**
     * Drops every entry cached for the name as a user (DNs under all flags, retrieved name, GUID,
     * member groups) or as a group (DN, retrieved name, GUID).
     */
    public synchronized void removeEntry(String name, Type type) {
        if (type == Type.User) {
            // User DNs are keyed by both flags, so all four combinations must be removed.
            entries.remove(new Key(Kind.USER_DN, name, false, false));
            entries.remove(new Key(Kind.USER_DN, name, false, true));
            entries.remove(new Key(Kind.USER_DN, name, true, false));
            entries.remove(new Key(Kind.USER_DN, name, true, true));
            entries.remove(key(Kind.USER_NAME, name));
            entries.remove(key(Kind.USER_GUID, name));
            entries.remove(key(Kind.MEMBER_GROUPS, name));
        } else {
            entries.remove(key(Kind.GROUP_DN, name));
            entries.remove(key(Kind.GROUP_NAME, name));
            entries.remove(key(Kind.GROUP_GUID, name));
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Starts counting queries and hits with fresh statistics.
     */
    public synchronized void createStatistics() {
        statistics = new CacheStatistics();
    }

    /**
     * Returns the statistics, or null if {@link #createStatistics} was not called.
     */
    public synchronized CacheStatistics getStatistics() {
        return statistics;
    }

    public synchronized void incAtnCacheQueries() {
        if (statistics != null) {
            statistics.incQueries();
        }
    }

    public synchronized void incAtnCacheHits() {
        if (statistics != null) {
            statistics.incHits();
        }
    }

    private static Key key(Kind kind, String name) {
        return new Key(kind, name, false, false);
    }

    private synchronized Object get(Key key) {
        Value v = entries.get(key);
        if (v == null) {
            return null;
        }
        // Using >= means a TTL of 0 expires an entry at the moment it is put, so it is never
        // returned.
        if (System.currentTimeMillis() >= v.expires()) {
            // An expired entry is dropped when it is read. Otherwise it stays until eviction or
            // clear.
            entries.remove(key);
            return null;
        }
        return v.value();
    }

    private synchronized void put(Key key, Object value) {
        // A null value removes the entry. This lets get's null stand for both "absent" and "stored
        // null".
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Value(value, System.currentTimeMillis() + ttlMillis));
        }
    }
}
