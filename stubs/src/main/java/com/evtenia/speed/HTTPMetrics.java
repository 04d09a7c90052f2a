// Stand-in for the EvteNia speed SDK's request metric: keeps what the interceptors record and
// hands it to the client.
package com.evtenia.speed;

public class HTTPMetrics {

    public enum PZRequestStatus { kPZEnded, kPZFailed, kPZCanceled }

    public enum PZFailureReason { kPZErrorInputStream }

    public enum PZCancelReason { kPZClosedBeforeEnd }

    public final String url;
    public String requestMethod;
    public int regexStatus;
    public boolean isWhiteListed;
    public PZRequestStatus statusCode;
    public int conditions;
    public int httpStatusCode;
    public boolean isFromCache;
    public long bytesReceived;
    public int pzflags;

    private final long startNanos = System.nanoTime();
    public long firstByteMs = -1;
    public long totalMs = -1;

    public HTTPMetrics(String url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        requestMethod = method;
    }

    public boolean isGetRequest() {
        return "GET".equals(requestMethod);
    }

    public void firstByteReceived() {
        firstByteMs = elapsedMs();
    }

    public void end() {
        totalMs = elapsedMs();
    }

    public boolean isComplete() {
        return totalMs >= 0;
    }

    public void sendNonPZMetric(EvteNiaClient client) {
        client.receive(this);
    }

    private long elapsedMs() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    @Override
    public String toString() {
        return String.format("%s %s status=%s http=%d bytes=%d firstByteMs=%d totalMs=%d conditions=%d pzflags=%s",
                requestMethod, url, statusCode, httpStatusCode, bytesReceived, firstByteMs, totalMs,
                conditions, Integer.toBinaryString(pzflags));
    }
}
