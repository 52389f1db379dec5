/*
 * Copies every byte read through a response stream into a buffer and hands the buffer to
 * CreativeInfoManager once. That happens when the stream is closed or the connection-closed
 * callback fires, whichever comes first. The connection set through a(HttpURLConnection) lets
 * close drop this wrapper's entry from NetworkBridge.a, and an atomic flag keeps the two paths
 * from reporting twice.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.NetworkBridge;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

// Passes a response through unchanged, keeping a copy of what the SDK read for creative tracking.
public class f extends FilterInputStream {

    private final String sdkPackageName;
    private final String url;
    /**
     * Grows without limit as bytes are read; skipped or unread bytes never enter it.
     */
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private final AtomicBoolean reported = new AtomicBoolean();
    /**
     * Volatile because it may be set on one thread and read by close on another; while it is null,
     * close leaves the map untouched.
     */
    private volatile HttpURLConnection connection;

    public f(String sdkPackageName, String url, InputStream in) {
        super(in);
        this.sdkPackageName = sdkPackageName;
        this.url = url;
    }

    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    // The connection has been closed.
    public void a() {
        // Reports only what has been read so far; bytes read afterwards are still copied but never
        // reported.
        report();
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A result of -1 marks the end of the stream and is not copied.
        if (b >= 0) {
            content.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only a positive count is copied: -1 at the end and 0 from a zero-length read add
        // nothing.
        if (n > 0) {
            content.write(b, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            HttpURLConnection c = connection;
            if (c != null) {
                // The two-argument remove deletes the entry only while it still maps to this
                // wrapper, so a newer wrapper for the same connection stays registered.
                NetworkBridge.a.remove(c, this);
            }
            report();
        }
    }

    private void report() {
        // compareAndSet lets exactly one caller through; for example, a close followed by a
        // disconnect logs a single creative line.
        if (reported.compareAndSet(false, true)) {
            CreativeInfoManager.a(sdkPackageName, url, content.toByteArray());
        }
    }
}
