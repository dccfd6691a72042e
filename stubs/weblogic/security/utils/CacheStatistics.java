/*
 * Stand-in for the host server's cache statistics: how many lookups a cache had, and how many
 * it answered.
 */
package weblogic.security.utils;

import java.util.concurrent.atomic.AtomicLong;

public class CacheStatistics {

    private final AtomicLong queries = new AtomicLong();
    private final AtomicLong hits = new AtomicLong();

    public void incQueries() { queries.incrementAndGet(); }

    public void incHits() { hits.incrementAndGet(); }

    public long getQueries() { return queries.get(); }

    public long getHits() { return hits.get(); }
}
