/*
 * Checks HostPool's weighting with two hosts at MAX_WEIGHT. Thirty failure reports for one host
 * lower its weight by thirty WEIGHT_STEP_DOWN, and many more hold it at MIN_WEIGHT without
 * touching the other host, while its share of 20000 selectHost picks falls more than tenfold. One
 * success then raises it by WEIGHT_STEP_UP. The pool is reached only through static calls, so its
 * state carries from one call to the next.
 */
package com.lorsalix.petlove.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPoolTest {
    @Test
    public void failuresLowerAHostsWeightAndSoItsShareOfRequests() {
        HostPool.addHost("10.0.0.1:80", HostPool.MAX_WEIGHT);
        HostPool.addHost("10.0.0.2:80", HostPool.MAX_WEIGHT);
        int before = picks("10.0.0.2:80");

        CachedHttpDispatcher.CacheRequest failing = new CachedHttpDispatcher.CacheRequest("10.0.0.2:80/api/x");
        failing.host = "10.0.0.2:80";
        for (int i = 0; i < 30; i++)
            HostPool.reportResult(new CachedHttpDispatcher.CacheRequest[] {failing, new CachedHttpDispatcher.CacheRequest()}, false);
        assertEquals(HostPool.MAX_WEIGHT - 30 * HostPool.WEIGHT_STEP_DOWN, weight("10.0.0.2:80"));
        for (int i = 0; i < 200; i++)
            HostPool.reportResult(new CachedHttpDispatcher.CacheRequest[] {failing}, false);
        assertEquals(HostPool.MIN_WEIGHT, weight("10.0.0.2:80"));
        assertEquals(HostPool.MAX_WEIGHT, weight("10.0.0.1:80"));
        int after = picks("10.0.0.2:80");
        // For example, if about 10000 of the 20000 picks went to this host before, fewer than 1000
        // may go to it now.
        assertTrue(before + " -> " + after, after * 10 < before);

        HostPool.reportResult(new CachedHttpDispatcher.CacheRequest[] {failing}, true);
        assertEquals(HostPool.MIN_WEIGHT + HostPool.WEIGHT_STEP_UP, weight("10.0.0.2:80"));
    }

    /**
     * Counts the hosts returned by 20000 selectHost calls; the large sample keeps the tenfold
     * comparison steady.
     */
    private static int picks(String host) {
        int n = 0;
        for (int i = 0; i < 20000; i++)
            if (HostPool.selectHost().equals(host)) n++;
        return n;
    }

    /**
     * Reads the weight straight from the pool's host list; -1 means the host is not in it.
     */
    private static int weight(String host) {
        for (HostPool.HostEntry entry : HostPool.getPool().hosts)
            if (entry.host.equals(host)) return entry.weight;
        return -1;
    }
}
