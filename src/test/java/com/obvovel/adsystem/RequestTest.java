/*
 * Exercises Request against a local AdSystemServer and against loopback HTTP servers whose replies
 * each test scripts by request number. It checks the synchronous calls, the order of Start's
 * listener callbacks, retries, moving on to the next address, Content-Hash validation and the
 * shared default data. Each test begins with a fresh AdSystemServer and cleared defaults, and
 * stopServers shuts down every server the test started. Listener callbacks arrive on another
 * thread and are written as strings into a blocking queue, so a test checks their order by polling
 * that queue with a time limit.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.obvovel.adsystem.server.AdSystemServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private AdSystemServer server;
    /**
     * Every scripted server started by the current test, kept so that stopServers can stop them
     * afterwards.
     */
    private final List<HttpServer> scripted = new ArrayList<>();
    /**
     * Filled by the recorder listener from whatever thread Request calls back on; the queue lets
     * the test thread wait for each callback.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Gets the 1-based count of requests this server has seen, so a script can answer the first,
     * the second and later requests differently.
     */
    interface Answer { void answer(int number, HttpExchange exchange) throws Exception; }

    @Before
    public void startServer() throws Exception {
        server = new AdSystemServer();
        // The defaults are static (the last test reads Request.Data._defaultData through the
        // class), so values set by an earlier test are cleared here.
        Request.Data.ResetDefaultData(null);
    }

    @After
    public void stopServers() {
        server.stop();
        // A delay of 0 stops each scripted server without waiting for open exchanges to finish.
        for (HttpServer each : scripted) each.stop(0);
    }

    /** A server whose n-th answer the test scripts; returns its address. */
    private String scriptedServer(final AtomicInteger requests, final Answer answer) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps a script that sleeps on one exchange from holding up the next
        // request, such as the retry after a timeout.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                // incrementAndGet numbers the requests 1, 2, 3 and so on, in the order the handler
                // runs.
                answer.answer(requests.incrementAndGet(), exchange);
            } catch (Exception ignored) {
            }
            // The exchange is closed even after the script throws, so a script that writes nothing
            // ends the connection without a reply.
            exchange.close();
        });
        http.start();
        scripted.add(http);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private static void reply(HttpExchange exchange, int code, String body, String hash) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The client checks the body against this header; scripts pass an empty string when the
        // test does not validate.
        exchange.getResponseHeaders().set("Content-Hash", hash);
        // An empty body gives a length of 0, which HttpExchange treats as a chunked reply with
        // nothing in it.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String closedAddress() throws IOException {
        // Binds a free loopback port and releases it when the method returns, leaving an address
        // with nothing listening, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static Connection connection(int timeout, String... addresses) {
        // The addresses are tried in the order given. The timeout is in milliseconds: a 300 ms
        // timeout expires against a script that sleeps 1500 ms.
        return new Connection(Arrays.asList(addresses), timeout);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** A listener that puts each callback into events. */
    private Request.Listener recorder(final boolean validate) {
        return new Request.Listener() {
            // The Error wraps a cause, and its message is what tests compare, for example "No more
            // addresses".
            @Override public void OnRequestFailed(Error error) { events.add("failed: " + error.getCause().getMessage()); }
            @Override public void OnRequestCanceled() { events.add("canceled"); }
            @Override public boolean OnResponseReceived(Pair<String, String> response) {
                events.add("received: " + response.first);
                // This return value decides whether a validation callback follows; the last part
                // of aWrongContentHashFailsValidation shows that false gives none.
                return validate;
            }
            @Override public void OnResponseValidated(String response) { events.add("validated: " + response); }
            @Override public void OnResponseValidationFailed(Pair<String, String> response) { events.add("validation failed"); }
        };
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after 10 seconds, so a callback that never comes fails an assertEquals
        // instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void syncSendsDataWithDefaultsAndTriesTheNextAddress() throws Exception {
        Request.Data.ResetDefaultData(json("{\"app\":\"ff\"}"));
        // The first address is closed, so the request can only succeed by moving on to the
        // server's address.
        Connection connection = connection(2000, closedAddress(), server.getAddress());

        String body = new Request(new Request.Data(json("{\"event\":\"start\"}")), connection).Sync();
        // The server echoes the sent body, which is the defaults merged with the request's JSON.
        assertEquals(json("{\"app\":\"ff\",\"event\":\"start\"}").toString(), body);

        // Data built from a String goes out as raw text without the JSON defaults, and
        // SyncWithoutValidation returns the body together with the Content-Hash header.
        Pair<String, String> response = new Request(new Request.Data("raw text"), connection).SyncWithoutValidation();
        assertEquals("raw text", response.first);
        // The second element is the header value exactly as the server sent it; nothing is checked
        // against it here.
        assertEquals("610f26d87827f2210a060c7bb3a2c8e64768a8bcdbe9f2467dc4b9bb86300f2b", response.second);
    }

    @Test
    public void startReportsReceivedThenValidated() throws Exception {
        Request request = new Request(new Request.Data("hello"), connection(2000, server.getAddress()));
        request.SetListener(recorder(true));
        request.Start();
        assertEquals("received: hello", nextEvent());
        assertEquals("validated: hello", nextEvent());
    }

    @Test
    public void cancelEndsARequestThatKeepsTimingOut() throws Exception {
        // The socket never accepts, so connections sit in its backlog without a reply and every
        // attempt runs into the 200 ms timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Request request = new Request(new Request.Data("wait"),
                    connection(200, "http://127.0.0.1:" + silent.getLocalPort() + "/"));
            request.SetListener(recorder(true));
            request.Start();
            Thread.sleep(500);
            // After 500 ms, past two 200 ms timeouts, no callback has come, so the request is
            // still running rather than failed.
            assertNull(events.peek());
            request.Cancel();
            assertEquals("canceled", nextEvent());
        }
    }

    @Test
    public void versionIsMajorMinorPatchPrerelease() {
        assertEquals("5.2.0-alpha.14", Version.GetVersion());
    }

    @Test
    public void timeoutsAndGatewayTimeoutsAreRetriedBySetRetryCount() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        String flaky = scriptedServer(requests, (number, exchange) -> {
            // Request 1 sleeps past the 300 ms client timeout, request 2 gets a 504 and request 3
            // gets a 200 with body "late".
            if (number == 1) Thread.sleep(1500);
            else if (number == 2) reply(exchange, 504, "", "");
            else reply(exchange, 200, "late", "");
        });
        Request request = new Request(new Request.Data("x"), connection(300, flaky));
        request.SetRetryCount(2);
        assertEquals("late", request.SyncWithoutValidation().first);
        // With a retry count of 2, the timeout and the 504 each use one retry: 1 first try plus 2
        // retries gives 3 requests.
        assertEquals(3, requests.get());

        AtomicInteger gatewayRequests = new AtomicInteger();
        String gateway = scriptedServer(gatewayRequests, (number, exchange) -> reply(exchange, 504, "", ""));
        Request exhausted = new Request(new Request.Data("x"), connection(300, gateway));
        exhausted.SetRetryCount(1);
        // Every reply is a 504, so a retry count of 1 allows 2 requests and the call then returns
        // null.
        assertNull(exhausted.SyncWithoutValidation());
        assertEquals(2, gatewayRequests.get());
    }

    @Test
    public void noMoreAddressesFailsTheRequest() throws Exception {
        Connection connection = connection(2000, closedAddress(), closedAddress());
        // Both addresses refuse the connection, so Sync runs out of addresses and returns null.
        assertNull(new Request(new Request.Data("x"), connection).Sync());

        Request request = new Request(new Request.Data("x"), connection);
        request.SetListener(recorder(true));
        request.Start();
        assertEquals("failed: No more addresses", nextEvent());
    }

    @Test
    public void aWrongContentHashFailsValidation() throws Exception {
        // Replies 200 with body "body" and a Content-Hash that does not match it.
        String forged = scriptedServer(new AtomicInteger(), (number, exchange) -> reply(exchange, 200, "body", "0badc0de"));
        Connection connection = connection(2000, forged);
        // Sync validates the hash and returns null on the mismatch, while SyncWithoutValidation
        // below passes the header through unchanged.
        assertNull(new Request(new Request.Data("x"), connection).Sync());
        assertEquals("0badc0de", new Request(new Request.Data("x"), connection).SyncWithoutValidation().second);

        Request request = new Request(new Request.Data("x"), connection);
        request.SetListener(recorder(true));
        request.Start();
        assertEquals("received: body", nextEvent());
        assertEquals("validation failed", nextEvent());

        // A listener that declines further processing gets no validation callback.
        Request declined = new Request(new Request.Data("x"), connection(2000, server.getAddress()));
        declined.SetListener(recorder(false));
        declined.Start();
        assertEquals("received: x", nextEvent());
        // Waiting 500 ms with nothing arriving shows that no validation callback follows the
        // declined response.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void defaultsAreCopiedMergedAndLeftOutOnRequest() throws Exception {
        JSONObject defaults = json("{\"app\":\"ff\",\"device\":{\"os\":\"android\",\"sdk\":34}}");
        Request.Data.ResetDefaultData(defaults);
        // Changing the caller's object after ResetDefaultData leaves the stored defaults
        // unchanged, because the expected "app" stays "ff".
        defaults.put("app", "changed");
        // ApplyDefaultData merges into nested objects: device.sdk becomes 35, device.os stays and
        // user is added.
        Request.Data.ApplyDefaultData(json("{\"device\":{\"sdk\":35},\"user\":\"u1\"}"));
        JSONObject expectedDefaults = json("{\"app\":\"ff\",\"device\":{\"os\":\"android\",\"sdk\":35},\"user\":\"u1\"}");
        assertEquals(expectedDefaults.toString(), Request.Data._defaultData.toString());

        // Request data goes over the defaults, shallowly, and stays out of them.
        Request.Data data = new Request.Data(json("{\"device\":{\"model\":\"x\"}}"));
        // Here the request's device object replaces the default one as a whole, so os and sdk are
        // gone from the result.
        assertEquals(json("{\"app\":\"ff\",\"device\":{\"model\":\"x\"},\"user\":\"u1\"}").toString(), data.Build());
        assertEquals(expectedDefaults.toString(), Request.Data._defaultData.toString());

        // Passing false leaves the defaults out, so only {"a":1} is built.
        assertEquals("{\"a\":1}", new Request.Data(json("{\"a\":1}"), false).Build());
        data.SetRawData("raw");
        // Raw data set later replaces the JSON output entirely.
        assertEquals("raw", data.Build());
    }
}
