package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class TalkingDataNetworkBridge {



    //region HttpUrlConnection
    public static void httpUrlConnectionDisconnect(HttpURLConnection connection) {
        Logger.d("TalkingDataNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TalkingDataNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        // Tracking errors are swallowed so the disconnect below always runs.
        try {Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // Removing the entry, not just reading it, keeps the map from holding the connection
            // after disconnect; an unregistered connection gives null and is skipped.
            f partialConnection = NetworkBridge.a.remove(connection);
            if (partialConnection != null) {
                partialConnection.a();
            }
        } catch (Throwable e) {
        }

        // Outside the try, so an exception from disconnect itself still reaches the caller.
        connection.disconnect();
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection huc) throws IOException {
        //partial - we only extract the responseCode so we have it at the same time as url
        Logger.d("TalkingDataNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TalkingDataNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        //then response code is valid, we pass it to creative tracking
        int responseCode = huc.getResponseCode();
        // Only 2xx codes are reported, e.g. 204 passes but 304 or 404 do not; the code is returned
        // unchanged either way.
        if (responseCode >= 200 && responseCode < 300){
            String responseUrl = huc.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + responseUrl);
            CreativeInfoManager.a("com.tendcloud.tenddata", responseUrl, huc.getInputStream(),  huc.getHeaderFields() );
        }
        return responseCode;
    }
    //endregion

    //region GenericUrlConnection
    public static InputStream urlConnectionGetInputStream(URLConnection uc) throws IOException {
        Logger.d("TalkingDataNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TalkingDataNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        InputStream is = null;
        // URL and headers are read first; an error status still has them.
        String responseUrl = uc.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + responseUrl);
        Map<String, List<String>> headers = uc.getHeaderFields();

        // On failure the exception is logged and rethrown, so the caller can fall back to the
        // error stream as with URLConnection itself.
        try {
            is = uc.getInputStream();
        } catch (Throwable e) {
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + e.getMessage());
            throw e;
        }

        InputStream ret = CreativeInfoManager.a("com.tendcloud.tenddata", responseUrl, is,  headers );

        if(uc instanceof HttpURLConnection){
            // Only this pairing is registered, so httpUrlConnectionDisconnect can find and notify
            // it later.
            if (ret instanceof f) {  //partial as we need to be able to tell creative manager that the connection has been closed
                Logger.d("SafeDKNetwork","following HttpURLConnection:" + uc + " and stream: " + ret );
                f partial = (f) ret;
                HttpURLConnection connection = (HttpURLConnection) uc;
                //associate the HttpUrlConnection with the partial wrapper so wrapping input stream will be able to track close event
                NetworkBridge.a.put(connection,partial);
                partial.a(connection);
            }
        }
        return ret;
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection uc) throws IOException {
        Logger.d("TalkingDataNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/TalkingDataNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        OutputStream os = uc.getOutputStream();
        String url = uc.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);
        return CreativeInfoManager.a("com.tendcloud.tenddata", url, os);
    }
    //endregion
}
