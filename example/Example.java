/*
 * Sends one HTTP request to the URL given first, posting the second argument as a UTF-8 body when
 * present, then prints the status code and the response or error body. It goes through the bridge
 * calls for the output stream, status, input stream and disconnect, so each one is logged.
 */
import com.safedk.android.internal.partials.TalkingDataNetworkBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Does the SDK's part: java -cp target/classes example/Example.java URL [BODY]
public class Example {
    public static void main(String[] args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(args[0]).openConnection();
        // A body is written only when a second argument exists, and setDoOutput must be set before
        // the output stream is requested.
        if (args.length > 1) {
            c.setDoOutput(true);
            try (OutputStream out = TalkingDataNetworkBridge.urlConnectionGetOutputStream(c)) {
                out.write(args[1].getBytes("UTF-8"));
            }
        }
        System.out.println("code: " + TalkingDataNetworkBridge.httpUrlConnectionGetResponseCode(c));
        InputStream in;
        // As the 404 test shows, getInputStream throws on an error status, so the error stream is
        // read instead; that may be null when the server sent no body.
        try {
            in = TalkingDataNetworkBridge.urlConnectionGetInputStream(c);
        } catch (IOException e) {
            in = c.getErrorStream();
        }
        if (in != null) {
            System.out.println("body: " + new String(in.readAllBytes(), "UTF-8"));
        }
        // Going through the bridge reports the response content that was read, as the disconnect
        // test expects.
        TalkingDataNetworkBridge.httpUrlConnectionDisconnect(c);
    }
}
