package com.evtenia.okhttp;

import com.evtenia.speed.EvteNiaClient;
import com.squareup.okhttp.OkHttpClient;

public class PZOptimizer {

    OkHttpClient client;

    /**
     * This registers to EvteNia agent and on configuration update applies
     * best settings from agent such as timeouts and a number of
     * concurrent requests per host
     */
    public void applyTo(OkHttpClient client) {
        // The config listener reads this field on every update, so it must be set before
        // registering.
        this.client = client;

        EvteNiaClient.setConfigListener(new PZOptimizerConfigListener(this));
    }
}
