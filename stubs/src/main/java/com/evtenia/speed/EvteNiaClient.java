// Stand-in for the EvteNia speed SDK's client and the EvteNia service behind it, which can't be
// reached from here. The session state and whitelist the service would send are plain static state
// that an app or a test sets; pushConfig hands on a network config as the service would push it.
package com.evtenia.speed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class EvteNiaClient {

    public static final EvteNiaClient instance = new EvteNiaClient();

    public static volatile boolean sessionValid;
    public static volatile boolean sessionSucceeded;
    public static volatile boolean enabled;
    public static volatile boolean httpConfigApp;
    public static volatile boolean rewriteConfig;

    /** Whitelist regexes; bit i of a regex status stands for regex i. */
    public static final List<Pattern> whiteList = new CopyOnWriteArrayList<>();

    /** The metrics sent to this client, in order. */
    public final List<HTTPMetrics> sentMetrics = new CopyOnWriteArrayList<>();

    private static volatile PZConfigListener configListener;

    public static boolean isSessionValid() {
        return sessionValid;
    }

    public static boolean isSessionSucceeded() {
        return sessionSucceeded;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isHttpConfigApp() {
        return httpConfigApp;
    }

    public static boolean hasRewriteConfig() {
        return rewriteConfig;
    }

    public static int getRegexStatus(String url) {
        int status = 0;
        for (int i = 0; i < whiteList.size(); i++) {
            status = PZUtils.setBit(status, i, whiteList.get(i).matcher(url).find());
        }
        return status;
    }

    public static boolean matchesAnyWhiteList(int regexStatus) {
        return regexStatus != 0;
    }

    public static boolean matchesAnyWhiteList(String url) {
        return matchesAnyWhiteList(getRegexStatus(url));
    }

    public static void setConfigListener(PZConfigListener listener) {
        configListener = listener;
    }

    /** Hands a network config to the listener registered last, as the service would push it. */
    public static void pushConfig(PZNetworkConfig config) {
        PZConfigListener listener = configListener;
        if (listener != null) {
            listener.onConfigUpdated(config);
        }
    }

    void receive(HTTPMetrics metrics) {
        sentMetrics.add(metrics);
        PZLog.d("EvteNiaClient", "metric " + metrics);
    }
}
