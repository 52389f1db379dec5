/*
 * Takes the request, response and finished-content callbacks for a tracked SDK's traffic and logs
 * each one; only the response callback changes what the caller gets, by swapping in a copying
 * stream.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {

    private static final String TAG = "CreativeInfoManager";

    // Wraps the response without reading it, as the SDK reads it next.
    public static InputStream a(String sdkPackageName, String url, InputStream inputStream, Map<String, List<String>> headers) {
        Logger.d(TAG, "response sdk=" + sdkPackageName + " url=" + url + " headers=" + headers);
        // A null stream stays null, so no wrapper is made for a response without a body.
        return inputStream == null ? null : new f(sdkPackageName, url, inputStream);
    }

    /**
     * Returns the same stream, so request bytes are never copied and only the URL is logged.
     */
    public static OutputStream a(String sdkPackageName, String url, OutputStream outputStream) {
        Logger.d(TAG, "request sdk=" + sdkPackageName + " url=" + url);
        return outputStream;
    }

    // A response the SDK has finished with.
    public static void a(String sdkPackageName, String url, byte[] content) {
        // The content must not be null. Decoding it as UTF-8 turns binary bytes into replacement
        // characters in the log.
        Logger.d(TAG, "creative sdk=" + sdkPackageName + " url=" + url + " bytes=" + content.length
                + " content=" + new String(content, StandardCharsets.UTF_8));
    }
}
