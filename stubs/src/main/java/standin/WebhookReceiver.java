/*
 * Records each POST body from a loopback port picked at startup, then answers every request with
 * 204 whatever its path, method or payload, whereas Discord rejects malformed webhook payloads
 * with 400.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Discord's webhook: an HTTP server on this machine that prints and keeps each POST body. */
public final class WebhookReceiver implements AutoCloseable {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public WebhookReceiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())) {
                    posts.add(text);
                    System.out.println("[webhook] " + text);
                }
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL to give as discord.webhook-url. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/webhook";
    }

    @Override
    public void close() { server.stop(0); }
}
