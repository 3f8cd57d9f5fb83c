/*
 * Checks which OkHttpUtils callback runs for each outcome of a request to a local HttpServer, and
 * that each callback runs on the main looper. recorder logs every callback into calls and tags any
 * that ran off the main thread. The test sends four requests one at a time and waits for each to
 * log its two entries. It then compares the whole log with the expected one.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtilsTest extends AppTest {
    private HttpServer server;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path /missing gets a 404 with no body; any other path gets a 200 whose body
            // names the method, such as "got POST".
            byte[] body = exchange.getRequestURI().getPath().equals("/missing")
                    ? new byte[0] : ("got " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so writing the empty array
            // sends nothing.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private OkHttpUtils.MyCallBack recorder() {
        return new OkHttpUtils.MyCallBack() {
            @Override
            public void onLoadingBefore(Request request) {
                record("before");
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    record("success " + response.body().string());
                } catch (IOException e) {
                    record("unreadable");
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                record("failure");
            }

            @Override
            public void onError(Response response) {
                record("error " + response.code());
            }
        };
    }

    private void record(String call) {
        // The expected strings carry no suffix, so the final equality fails if any callback ran
        // off the main looper.
        calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void callbacksRunOnTheMainThreadByOutcome() throws IOException {
        int closedPort;
        // Opening and closing a socket gives a port that nothing listens on, so the last request
        // cannot connect and should reach onFailure, not onError.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OkHttpUtils.getInstance().Get(url("/news"), recorder());
        // Each request logs onLoadingBefore plus one outcome, so the count grows by two per
        // request; waiting before sending the next request keeps the log's order fixed.
        assertTrue(waitFor(() -> calls.size() == 2));
        OkHttpUtils.getInstance().PostWithJson(url("/login"), "{}", recorder());
        assertTrue(waitFor(() -> calls.size() == 4));
        OkHttpUtils.getInstance().Get(url("/missing"), recorder());
        assertTrue(waitFor(() -> calls.size() == 6));
        OkHttpUtils.getInstance().Get("http://127.0.0.1:" + closedPort + "/", recorder());
        assertTrue(waitFor(() -> calls.size() == 8));

        assertEquals(List.of("before", "success got GET", "before", "success got POST",
                "before", "error 404", "before", "failure"), calls);
    }
}
