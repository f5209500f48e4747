/*
 * Stand-in for the regions server (https://api.example), which can't be had here: answers
 * GET /regionsWithLanguage with the regions list of a data file, stubs/server/regions.json unless
 * -Dregions.file names another.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class RegionsServer {
    private static HttpsServer server;

    private RegionsServer() {}

    public static synchronized void start() throws IOException {
        if (server == null) server = TlsServer.start("api.example", RegionsServer::handle);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!TlsServer.isGet(exchange, "/regionsWithLanguage")) return;
            TlsServer.sendJson(exchange, 200, Files.readAllBytes(Paths.get(System.getProperty("regions.file", "stubs/server/regions.json"))));
        }
    }
}
