// Stand-in for the EvteNia speed SDK's network config listener.
package com.evtenia.speed;

public interface PZConfigListener {

    void onConfigUpdated(PZNetworkConfig config);
}
