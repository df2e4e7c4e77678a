/*
 * Stand-in for the APM gateway server, which can't be had here: HTTPS on 127.0.0.1:443, reached by
 * the SDK's own gateway host names through the JVM's hosts file and trust store (see pom.xml).
 * GET /apm-gateway/sdk/v1/config answers the config it was given unless the caller already has
 * that configVersion (then an empty body), and 404 while it holds none. POST
 * /apm-gateway/event/upload keeps each JSON body for the caller to read; a body that is not JSON
 * gets 400.
 */
package gateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {

    public final List<String> configQueries = new CopyOnWriteArrayList<>();
    public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    public volatile String config;
    private final HttpsServer server;

    public GatewayServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apm-gateway/sdk/v1/config", this::config);
        server.createContext("/apm-gateway/event/upload", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        configQueries.add(query);
        String current = config;
        if (current == null) {
            answer(exchange, 404, "no config");
            return;
        }
        String version = "configVersion=" + JsonParser.parseString(current).getAsJsonObject().get("configVersion").getAsInt();
        boolean same = query != null && List.of(query.split("&")).contains(version);
        answer(exchange, 200, same ? "" : current);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            uploads.add(JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            answer(exchange, 400, "not json");
            return;
        }
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
