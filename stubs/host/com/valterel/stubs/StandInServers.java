/*
 * Stand-in servers for every host the app calls (the real ones can't be had here). One HTTP server
 * on port 80 and one HTTPS server on port 443 of this machine answer them all, each request going
 * to the stand-in of its Host header; stubs/hosts points the names here. Data comes from stubs/data.
 */
package com.valterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    private static boolean started;

    private StandInServers() {}

    /** Starts both servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started || Boolean.getBoolean("stubs.started")) return;
        PortalServer.register();
        HttpHandler dispatch = ex -> {
            try {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                HttpHandler h = HOSTS.get(host);
                if (h == null) send(ex, 404, "text/plain", "unknown host " + host);
                else h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
        String ip = System.getProperty("stubs.ip", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
        http.createContext("/", dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        started = true;
        System.setProperty("stubs.started", "true");
    }

    static void register(HttpHandler handler, String... hosts) {
        for (String h : hosts) HOSTS.put(h, handler);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A file of stubs/data. */
    static File data(String name) {
        return new File(System.getProperty("stubs.data", "stubs/data"), name);
    }

    static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The query string's parameters, and for a POST also the url-encoded body's. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), out);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            parse(body.toString("UTF-8"), out);
        }
        return out;
    }

    private static void parse(String raw, Map<String, String> out) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            out.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
