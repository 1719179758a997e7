/*
 * Runs an in-process HTTP server on a free loopback port that answers each path with a preset
 * status and body and logs every request, so tests can point client code at it and inspect what
 * was sent. Tests set replies with reply, trigger the call, read the log through requestsTo, and
 * stop the server afterwards. handle runs on the server's threads, so handle, reply and requestsTo
 * touch the maps and the log under the instance lock. waitFor is a separate helper that idles
 * Robolectric's main looper between polls, so work posted there gets run while a test waits.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Stands in for the ad backends on 127.0.0.1: replies set per path, requests recorded. */
public final class LocalServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, byte[]> bodies = new HashMap<>();
    /** "METHOD /path?query body" of each request. */
    public final List<String> requests = new ArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 asks the system for any free port, and backlog 0 selects the default; url reads
        // the real port back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, so this one handler serves all replies.
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Replaces any earlier reply for the same path; handle looks replies up by the path alone,
     * without the query.
     */
    public synchronized void reply(String path, int code, byte[] body) {
        codes.put(path, code);
        bodies.put(path, body);
    }

    public void reply(String path, String body) {
        reply(path, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized List<String> requestsTo(String path) {
        List<String> found = new ArrayList<>();
        for (String request : requests) {
            // Field 1 of "METHOD /path?query body" is the path with its query, and the match is by
            // prefix, so "/api" would also select requests to "/api/list".
            if (request.split(" ")[1].startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int code;
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
            // A path with no registered reply gets 404 with an empty body.
            code = codes.containsKey(path) ? codes.get(path) : 404;
            reply = bodies.containsKey(path) ? bodies.get(path) : new byte[0];
        }
        // A length of -1 tells the server no body follows, so an empty body, registered or not, is
        // sent as no body at all.
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline fails the test with "timed out" if the condition still
        // does not hold.
        assertTrue("timed out", condition.call());
    }
}
