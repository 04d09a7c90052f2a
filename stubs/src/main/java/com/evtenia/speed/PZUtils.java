// Stand-in for the EvteNia speed SDK's bit helper.
package com.evtenia.speed;

public final class PZUtils {

    private PZUtils() {
    }

    public static int setBit(int value, int bit, boolean on) {
        return on ? value | (1 << bit) : value & ~(1 << bit);
    }
}
