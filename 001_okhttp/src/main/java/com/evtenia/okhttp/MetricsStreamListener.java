/*
 * Receives the end-of-stream callbacks from the ProxyInputStream that wraps a response body. Each
 * callback records a final status on the shared HTTPMetrics and then hands the metrics back to the
 * interceptor's reportMetrics for sending.
 */
package com.evtenia.okhttp;

import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.ProxyStreamListener;

/**
 * Records the outcome of reading a response body and reports the metrics.
 */
class MetricsStreamListener
  implements ProxyStreamListener
{
  final HTTPMetrics metrics;
  final EvteNiaInterceptor interceptor;

  MetricsStreamListener(EvteNiaInterceptor interceptor, HTTPMetrics metrics)
  {
    this.interceptor = interceptor;
    this.metrics = metrics;
  }

  public void onError(Exception exception, long bytesRead, HTTPMetrics.PZFailureReason reason)
  {
    PZLog.d("EvteNiaInterceptor", "onError");
    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
    // Reasons are stored as enum ordinals in the same conditions field used by the interceptor.
    metrics.conditions = reason.ordinal();
    interceptor.reportMetrics(metrics);
  }
  
  public void onComplete(long bytesRead)
  {
    PZLog.d("EvteNiaInterceptor", "onComplete");
    // Only a completed read records the byte count; errors and cancellations leave bytesReceived
    // unchanged.
    metrics.bytesReceived = bytesRead;
    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZEnded;
    interceptor.reportMetrics(metrics);
  }
  
  public void onCancelled(long bytesRead, HTTPMetrics.PZCancelReason reason)
  {
    PZLog.d("EvteNiaInterceptor", "onCancelled");
    metrics.conditions = reason.ordinal();
    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZCanceled;
    interceptor.reportMetrics(metrics);
  }
}
