/*
 * Stand-in for the Graph server (https://graph.microsoft.com), which can't be had here: answers
 * GET /v1.0/me with the profile, from the directory stubs/server/accounts.json (or
 * -Dgraph.accounts), of the account whose bearer token it is given. A token of the sign-in
 * stand-in names its account before the dot (base64url of the user name); any other token, or one
 * of an account not in the directory, gets 401 with an error body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public final class GraphServer {
    private static HttpsServer server;

    private GraphServer() {}

    public static synchronized void start() throws IOException {
        if (server == null) server = TlsServer.start("graph.microsoft.com", GraphServer::handle);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!TlsServer.isGet(exchange, "/v1.0/me")) return;
            JsonObject me = profile(exchange.getRequestHeaders().getFirst("Authorization"));
            String answer = me != null ? me.toString() : "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}";
            TlsServer.sendJson(exchange, me != null ? 200 : 401, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject profile(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ") || !authorization.contains(".")) return null;
        String user;
        try {
            user = new String(Base64.getUrlDecoder().decode(authorization.substring(7, authorization.indexOf('.'))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String file = System.getProperty("graph.accounts", "stubs/server/accounts.json");
        for (JsonElement account : JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonArray()) {
            if (account.getAsJsonObject().get("userPrincipalName").getAsString().equalsIgnoreCase(user)) return account.getAsJsonObject();
        }
        return null;
    }
}
