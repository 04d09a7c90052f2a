// Stand-in for the EvteNia speed SDK's body stream listener.
package com.evtenia.speed;

public interface ProxyStreamListener {

    void onError(Exception exception, long bytesRead, HTTPMetrics.PZFailureReason reason);

    void onComplete(long bytesRead);

    void onCancelled(long bytesRead, HTTPMetrics.PZCancelReason reason);
}
