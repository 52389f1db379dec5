/*
 * Runs the bridge calls against a local HTTP server and checks both the network result and the
 * side effects: log lines captured from standard output and entries in the static NetworkBridge.a.
 * The server answers with hello followed by the echoed request body, and answers /missing with 404
 * and no body. Each test gets a fresh server and a fresh log buffer.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.*;

public class TalkingDataNetworkBridgeTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which open reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("hello" + read(x.getRequestBody())).getBytes("UTF-8");
            boolean missing = x.getRequestURI().getPath().equals("/missing");
            // A length of -1 sends no body at all, so the 404 carries no content.
            x.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Set after the server starts, with autoflush on, so every Logger line lands in log;
        // tearDown puts the original stream back.
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream a single token; an empty stream has no token,
        // which gives an empty string.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private boolean logged(String s) {
        return log.toString().contains(s);
    }

    @Test
    public void responseCodeReports2xx() throws IOException {
        HttpURLConnection c = open("/");
        assertEquals(200, TalkingDataNetworkBridge.httpUrlConnectionGetResponseCode(c));
        // Asking for a 200 status alone produces the response log line, with no body read.
        assertTrue(logged("response sdk=com.tendcloud.tenddata url=" + c.getURL()));
    }

    @Test
    public void inputStreamPassesBytesAndRegisters() throws IOException {
        HttpURLConnection c = open("/");
        InputStream in = TalkingDataNetworkBridge.urlConnectionGetInputStream(c);
        assertEquals("hello", read(in));
        // The remove both checks that the returned stream is the registered wrapper and clears the
        // static map so later tests start without this entry.
        assertSame(in, NetworkBridge.a.remove(c));
    }

    @Test
    public void disconnectReportsAndUnregisters() throws IOException {
        HttpURLConnection c = open("/");
        read(TalkingDataNetworkBridge.urlConnectionGetInputStream(c));
        TalkingDataNetworkBridge.httpUrlConnectionDisconnect(c);
        assertFalse(NetworkBridge.a.containsKey(c));
        // Five bytes, because hello was read in full and the request sent no body to echo.
        assertTrue(logged("creative sdk=com.tendcloud.tenddata url=" + c.getURL() + " bytes=5 content=hello"));
    }

    @Test
    public void outputStreamSendsRequest() throws IOException {
        HttpURLConnection c = open("/");
        c.setDoOutput(true);
        // The output stream is left open; the byte is sent when the response is read, so the reply
        // is hello!.
        TalkingDataNetworkBridge.urlConnectionGetOutputStream(c).write('!');
        assertEquals("hello!", read(c.getInputStream()));
        assertTrue(logged("request sdk=com.tendcloud.tenddata url=" + c.getURL()));
    }

    @Test
    public void errorCodeIsReturnedUnreportedAndItsStreamThrows() throws IOException {
        HttpURLConnection c = open("/missing");
        // A 404 comes back unchanged and without a response log line, and getInputStream then
        // throws FileNotFoundException, so no wrapper is ever registered.
        assertEquals(404, TalkingDataNetworkBridge.httpUrlConnectionGetResponseCode(c));
        assertThrows(FileNotFoundException.class, () -> TalkingDataNetworkBridge.urlConnectionGetInputStream(c));
        assertFalse(logged("response sdk="));
        assertFalse(NetworkBridge.a.containsKey(c));
    }

    @Test
    public void unregisteredConnectionStillDisconnects() throws IOException {
        AtomicBoolean disconnected = new AtomicBoolean();
        // An anonymous connection that never touches the network shows that disconnect still
        // reaches the connection when the map has no entry for it.
        TalkingDataNetworkBridge.httpUrlConnectionDisconnect(new HttpURLConnection(new URL("http://127.0.0.1/")) {
            public void disconnect() { disconnected.set(true); }
            public boolean usingProxy() { return false; }
            public void connect() {}
        });
        assertTrue(disconnected.get());
    }

    @Test
    public void closedStreamReportsOnceAndLeavesMap() throws IOException {
        HttpURLConnection c = open("/");
        InputStream in = TalkingDataNetworkBridge.urlConnectionGetInputStream(c);
        read(in);
        in.close();
        assertFalse(NetworkBridge.a.containsKey(c));
        TalkingDataNetworkBridge.httpUrlConnectionDisconnect(c);
        // Splitting on the marker gives one more piece than it has occurrences, so 1 means close
        // reported and the later disconnect did not.
        assertEquals(1, log.toString().split("creative sdk=").length - 1);
    }
}
