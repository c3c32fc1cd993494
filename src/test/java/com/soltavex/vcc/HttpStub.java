package com.soltavex.vcc;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The app's web servers, on this machine: each path answers 200 with its body, others 404. */
final class HttpStub implements AutoCloseable {
    final HttpServer server;
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** Lengths announced instead of the body's: 0 sends the body chunked, a longer one cuts it short. */
    final Map<String, Long> announced = new ConcurrentHashMap<>();
    volatile String lastRequestBody;

    HttpStub(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** Serves https with the key that the build made and the tests' JVM trusts (pom.xml). */
    static HttpStub https(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new HttpStub(server);
    }

    private HttpStub(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                lastRequestBody = new String(in.readAllBytes(), "UTF-8");
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200,
                    body == null ? -1 : announced.getOrDefault(path, (long) body.length));
            // closed before the announced length, the stream throws and the server drops the connection
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
