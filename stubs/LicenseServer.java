/*
 * STAND-IN for the maker's licence and update server, which can't be had here. It is not the real
 * server: it always refuses licence keys and publishes the version it was started with.
 *
 * Run: java stubs/LicenseServer.java PORT [LATEST_VERSION]
 * GET /activate?key=... and /validate?key=... answer "invalid"; GET /version answers
 * LATEST_VERSION, or nothing when none was given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws IOException {
        String version = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);

        server.createContext("/activate", exchange -> answer(exchange, "invalid"));
        server.createContext("/validate", exchange -> answer(exchange, "invalid"));
        server.createContext("/version", exchange -> answer(exchange, version));
        server.start();

        System.out.println("Licence server stand-in listening on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);

        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
