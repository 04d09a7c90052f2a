// Stand-in for the EvteNia speed SDK's network config, as the EvteNia service would push it.
package com.evtenia.speed;

public class PZNetworkConfig {

    private final int connectTimeoutInMs;
    private final int readTimeoutInMs;
    private final int concurrency;

    public PZNetworkConfig(int connectTimeoutInMs, int readTimeoutInMs, int concurrency) {
        this.connectTimeoutInMs = connectTimeoutInMs;
        this.readTimeoutInMs = readTimeoutInMs;
        this.concurrency = concurrency;
    }

    public boolean isValid() {
        return connectTimeoutInMs > 0 && readTimeoutInMs > 0 && concurrency > 0;
    }

    public int getConnectTimeoutInMs() {
        return connectTimeoutInMs;
    }

    public int getReadTimeoutInMs() {
        return readTimeoutInMs;
    }

    public int getConcurrency() {
        return concurrency;
    }
}
