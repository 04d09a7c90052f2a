/*
 * Checks that after applyTo, a config pushed through the EvteNiaClient stub reaches the client's
 * connect timeout, read timeout and per-host limit, and that an invalid config changes nothing.
 */
package com.evtenia.okhttp;

import static org.junit.Assert.assertEquals;

import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.PZNetworkConfig;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;

public class PZOptimizerTest {

    @Test
    public void pushedConfigIsAppliedOnlyWhenValid() {
        OkHttpClient client = new OkHttpClient();
        new PZOptimizer().applyTo(client);

        EvteNiaClient.pushConfig(new PZNetworkConfig(1234, 5678, 3));
        assertEquals(1234, client.getConnectTimeout());
        assertEquals(5678, client.getReadTimeout());
        assertEquals(3, client.getDispatcher().getMaxRequestsPerHost());

        // A connect timeout of 0 fails isValid, which needs all three values above 0, so the
        // earlier 1234, 5678 and 3 stay in place.
        EvteNiaClient.pushConfig(new PZNetworkConfig(0, 100, 9));
        assertEquals(1234, client.getConnectTimeout());
        assertEquals(5678, client.getReadTimeout());
        assertEquals(3, client.getDispatcher().getMaxRequestsPerHost());
    }
}
