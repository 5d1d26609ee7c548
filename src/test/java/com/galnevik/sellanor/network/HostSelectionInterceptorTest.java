/*
 * Checks that HostSelectionInterceptor, once given a base URL, sends an OkHttp request to that
 * base's host and port instead of the request's own, keeping the path and query. Two loopback JDK
 * HttpServers stand for the old and new hosts, each recording what reaches it, and stopServers()
 * shuts them after every test.
 */
package com.galnevik.sellanor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HostSelectionInterceptorTest {

    /**
     * Holds each server that serve() starts, so stopServers() can shut them all after the test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A loopback server that records "Host header + path and query" of every request. */
    private HttpServer serve(List<String> hits) throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            // A length of -1 means no body, so the exchange can close at once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server;
    }

    @Test
    public void requestGoesToTheHostOfTheBaseSet() throws IOException {
        // Copy-on-write lists, because the handlers add to them on server threads while the test
        // reads them.
        List<String> oldHits = new CopyOnWriteArrayList<>();
        List<String> newHits = new CopyOnWriteArrayList<>();
        int oldPort = serve(oldHits).getAddress().getPort();
        int newPort = serve(newHits).getAddress().getPort();
        HostSelectionInterceptor interceptor = new HostSelectionInterceptor();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        // The form URLOptionResolver.changeTunOpt() returns: scheme, host, port and the API path.
        interceptor.setHostBaseUrl("http://127.0.0.1:" + newPort + "/v3/android/");
        // The request names localhost and the old port, so a hit on the new server can only come
        // from the interceptor's rewrite.
        Request request = new Request.Builder()
                .url("http://localhost:" + oldPort + "/v3/android/quota?token=abc").build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }

        assertEquals(Collections.singletonList("127.0.0.1:" + newPort + "/v3/android/quota?token=abc"), newHits);
        assertTrue(oldHits.isEmpty());
    }
}
