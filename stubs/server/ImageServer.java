/*
 * Stand-in for the streaming server's image service: serves the files under a folder (the
 * placeholder art in stubs/server/images) over HTTP on loopback, and 404 for a path with no file.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ImageServer implements AutoCloseable {
    private final HttpServer server;

    public ImageServer(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the one leading slash is dropped, so "//images/..." is not found, as on servers
            // that do not merge slashes.
            Path file = root.resolve(exchange.getRequestURI().toString().replaceFirst("^/", ""));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
