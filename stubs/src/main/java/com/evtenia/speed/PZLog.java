// Stand-in for the EvteNia speed SDK's log: prints on standard output.
package com.evtenia.speed;

public final class PZLog {

    private PZLog() {
    }

    public static void d(String tag, String message) {
        System.out.println(tag + ": " + message);
    }
}
