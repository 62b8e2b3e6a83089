/*
 * Drives CGDomainConnectivityChecker through its outcomes: the first reachable domain, a module
 * registered twice, an empty list, an unreachable endpoint and no network. Each registration's
 * callback puts one line into results, either "host <domain>" or "error <code>". The test reads
 * the outcomes in order with timed polls and finally checks that nothing extra arrived.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DomainCheckerTest {
    /**
     * A capacity of 10 is more than the five registrations here; add throws if the queue is full.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    private void check(String module, String... domains) {
        CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(new CGDomainConnectivityInfo(Arrays.asList(domains), module,
                (error, host, ip) -> results.add(error != null ? "error " + error.getErrCode() : "host " + host)));
    }

    @Test
    public void checkerPicksTheFirstReachableDomainAndRefusesWhatItCantCheck() throws Exception {
        // Connectivity requests go to the endpoint override: pointing it at a closed port later
        // makes the same domain fail.
        RuntimeConstantsUtils.setEndpointOverride(BackendStandIn.start().getUrl());
        // The empty entry and the one without a scheme are skipped, so the first checkable domain
        // wins even though a later one is reachable too.
        check("first", "", "no-scheme", "https://fpcs-a.caltanix.com/config", "https://fpcs-b.caltanix.com/config");
        assertEquals("host https://fpcs-a.caltanix.com/config", results.poll(10, TimeUnit.SECONDS));

        check("first", "https://fpcs-a.caltanix.com/config");
        assertEquals("a module is checked once", "error " + CGError.DomainConnectivityChecksFailed.getErrCode(), results.poll(10, TimeUnit.SECONDS));
        check("empty");
        assertEquals("error " + CGError.DomainConnectivityChecksFailed.getErrCode(), results.poll(10, TimeUnit.SECONDS));

        int closedPort;
        // Binding port 0 lets the system pick a free port; closing the socket leaves a port that
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RuntimeConstantsUtils.setEndpointOverride("http://127.0.0.1:" + closedPort);
        check("unreachable", "https://fpcs-a.caltanix.com/config");
        assertEquals("error " + CGError.AllDomainConnectivityChecksFailed.getErrCode(), results.poll(15, TimeUnit.SECONDS));

        SystemUtil.isNetWorkAvailable = false;
        check("offline", "https://fpcs-a.caltanix.com/config");
        assertEquals("error " + CGError.DomainConnectivityChecksFailed.getErrCode(), results.poll(10, TimeUnit.SECONDS));
        assertNull(results.poll());
    }
}
