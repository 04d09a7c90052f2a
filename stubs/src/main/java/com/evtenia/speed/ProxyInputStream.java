// Stand-in for the EvteNia speed SDK's body stream: passes reads through, counts the bytes and
// tells the listener once whether the stream ended, failed or was closed before its end.
package com.evtenia.speed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProxyInputStream extends FilterInputStream {

    private final ProxyStreamListener listener;
    private long bytes;
    private boolean reported;

    public ProxyInputStream(InputStream in, ProxyStreamListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        try {
            n = super.read(b, off, len);
        } catch (IOException e) {
            if (firstReport()) {
                listener.onError(e, bytes, HTTPMetrics.PZFailureReason.kPZErrorInputStream);
            }
            throw e;
        }
        if (n == -1) {
            if (firstReport()) {
                listener.onComplete(bytes);
            }
        } else {
            bytes += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (firstReport()) {
                listener.onCancelled(bytes, HTTPMetrics.PZCancelReason.kPZClosedBeforeEnd);
            }
        }
    }

    /** True the first time only: the listener hears of one outcome a stream. */
    private boolean firstReport() {
        boolean first = !reported;
        reported = true;
        return first;
    }
}
