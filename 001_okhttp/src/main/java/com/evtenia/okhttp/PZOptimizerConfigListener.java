/*
 * Reacts to configuration updates by applying the connect and read timeouts and the per-host
 * concurrency limit to the client that PZOptimizer stored.
 */
package com.evtenia.okhttp;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.squareup.okhttp.Dispatcher;

import java.util.concurrent.TimeUnit;

/**
 * Applies network settings from the EvteNia agent to the optimizer's client.
 */
class PZOptimizerConfigListener
  implements PZConfigListener
{
  final PZOptimizer optimizer;

  PZOptimizerConfigListener(PZOptimizer optimizer)
  {
    this.optimizer = optimizer;
  }

  public void onConfigUpdated(PZNetworkConfig netConfig)
  {
    // Updates that arrive before applyTo has stored a client, or that fail isValid, are ignored.
    if (optimizer.client != null) {
      if (netConfig.isValid())
      {
        optimizer.client.setConnectTimeout(netConfig.getConnectTimeoutInMs(), TimeUnit.MILLISECONDS);
        optimizer.client.setReadTimeout(netConfig.getReadTimeoutInMs(), TimeUnit.MILLISECONDS);
        Dispatcher dispatcher = optimizer.client.getDispatcher();
        if (dispatcher != null) {
          // Caps how many requests the dispatcher runs at once to a single host.
          dispatcher.setMaxRequestsPerHost(netConfig.getConcurrency());
        }
      }
    }
  }
}
