/*
 * Stand-in for the ad system's server, which is not rebuilt here: on 127.0.0.1 at a free port, it
 * answers each request with the request's own data as the body, and that body's SHA-256 in
 * lowercase hex as its Content-Hash header.
 */
package com.obvovel.adsystem.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdSystemServer {
    private final HttpServer server;

    public AdSystemServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String data = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("request=")) {
                data = URLDecoder.decode(parameter.substring("request=".length()), "UTF-8");
            }
        }
        byte[] body = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Hash", sha256Hex(body));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
