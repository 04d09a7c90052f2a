package com.evtenia.okhttp;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Adjusts HTTP connection timeouts and the number of parallel requests per host
 * whenever the network configuration is updated.
 */
public class PZOptimizer {

    // Stores reference to OkHttpClient object.
    private OkHttpClient httpClient;

    /**
     * Applies speed optimization for the given HTTP client.
     *
     * @param httpClient - HTTP client instance
     */
    public void applyTo(OkHttpClient httpClient) {
        // The listener reads this field on each update, so a later call to applyTo sends updates
        // to the newest client.
        this.httpClient = httpClient;

        EvteNiaClient.setConfigListener(new PZConfigListener() {
            @Override
            public void onConfigUpdated(PZNetworkConfig config) {
                // Invalid configs are ignored entirely. Otherwise both timeouts are set, and the
                // per-host limit is set only when a dispatcher exists.
                if (PZOptimizer.this.httpClient != null && config.isValid()) {
                    PZOptimizer.this.httpClient.setConnectTimeout(config.getConnectTimeoutInMs(), TimeUnit.MILLISECONDS);
                    PZOptimizer.this.httpClient.setReadTimeout(config.getReadTimeoutInMs(), TimeUnit.MILLISECONDS);

                    Dispatcher dispatcher = PZOptimizer.this.httpClient.getDispatcher();
                    if (dispatcher != null) {
                        dispatcher.setMaxRequestsPerHost(config.getConcurrency());
                    }

                }
            }
        });
    }
}
