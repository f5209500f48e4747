/*
 * Stand-in for the video-call SDK's REST backend (the environments' https://*.universal.example),
 * which can't be had here. It listens with plain HTTP on an ephemeral port of the loopback address
 * and points the SDK at itself by the run's setting -Duniversal.url (System property). Its data
 * live in memory for the life of the process, seeded from stubs/server/backend.json (or
 * -Dbackend.file): the references that call hashes open, the invitations, the case reports the
 * invitations name, and the HTTP ACD partners with the agent of the call cloud stand-in
 * (net.midanex.sdk.Jni) each hands its requests to (by the system property
 * standin.acd.<guest uid>, which that cloud reads). Each case report keeps, under "updates", every
 * update it received, in order (caseReport(id) gives it to tests). It answers the paths the SDK's
 * APIs use; each route is one entry of ROUTES, so later APIs add theirs there.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static HttpServer server;
    private static int port;

    interface Handler {
        /** Answers the request; the path's groups are in match. */
        void handle(HttpExchange exchange, Matcher match, JsonObject body) throws IOException;
    }

    private static final Map<String, JsonObject> references = new LinkedHashMap<>();
    private static final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    static final Map<String, JsonObject> caseReports = new LinkedHashMap<>();
    private static final Map<String, JsonObject> agentRequests = new LinkedHashMap<>();
    private static final Map<String, JsonObject> partners = new LinkedHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    static {
        ROUTES.put("GET /v1.7/references/([^/]+)", BackendServer::reference);
        ROUTES.put("GET /v1.7/invitations/([0-9]+)", BackendServer::invitation);
        ROUTES.put("POST /v1.7/case-reports", BackendServer::createCaseReport);
        ROUTES.put("PATCH /v1.7/case-reports/([^/]+)", BackendServer::updateCaseReport);
        ROUTES.put("POST /v2/calls", BackendServer::calls);
        ROUTES.put("POST /v1.7/agent-requests", BackendServer::requestAgent);
        ROUTES.put("PUT /v1.7/agent-requests/([^/]+)", BackendServer::cancelAgent);
        Agents.routes(ROUTES);
        Uploads.routes(ROUTES);
    }

    private BackendServer() {}

    public static synchronized void start() throws IOException {
        if (server != null) return;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("backend.file", "stubs/server/backend.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("references").entrySet()) {
            references.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("invitations").entrySet()) {
            invitations.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : member(seed, "case-reports").entrySet()) {
            caseReports.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
        }
        for (Map.Entry<String, JsonElement> e : member(seed, "partners").entrySet()) {
            partners.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        Agents.seed(seed.getAsJsonObject("agent-side"));
        // A restart takes the port again: the SDK's clients keep the URL they were made with.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", BackendServer::dispatch);
        server.start();
        System.setProperty("universal.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static JsonObject member(JsonObject seed, String name) {
        return seed.has(name) ? seed.getAsJsonObject(name) : new JsonObject();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        references.clear();
        invitations.clear();
        caseReports.clear();
        agentRequests.clear();
        partners.clear();
        Agents.clear();
        Uploads.clear();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
                Matcher match = Pattern.compile(route.getKey()).matcher(request);
                if (match.matches()) {
                    JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                    synchronized (BackendServer.class) {
                        route.getValue().handle(exchange, match, body.isJsonObject() ? body.getAsJsonObject() : null);
                    }
                    return;
                }
            }
            error(exchange, 404, "no such path");
        }
    }

    private static void reference(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        JsonObject reference = references.get(match.group(1));
        if (reference == null) error(exchange, 404, "unknown reference");
        else answer(exchange, 200, reference);
    }

    private static void invitation(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        if (hash(exchange) == null) return;
        JsonObject invitation = invitations.get(match.group(1));
        if (invitation == null) error(exchange, 404, "unknown invitation");
        else answer(exchange, 200, invitation);
    }

    /** Opens a case for the reference of the guest's hash; the answer tells whether to ask consent. */
    private static void createCaseReport(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String hash = hash(exchange);
        if (hash == null) return;
        JsonObject data = body != null && body.has("data") ? body.getAsJsonObject("data").deepCopy() : new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        data.addProperty("id", id);
        data.addProperty("hash", hash);
        data.addProperty("show-consent", references.get(hash).getAsJsonObject("usecase").has("consent"));
        caseReports.put(id, data);
        answer(exchange, 201, wrap(data));
    }

    private static void updateCaseReport(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        JsonObject report = caseReports.get(match.group(1));
        if (report == null) {
            error(exchange, 404, "unknown case report");
            return;
        }
        if (body != null && body.has("data")) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("data").entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("updates")) report.add(e.getKey(), e.getValue());
            }
            if (!report.has("updates")) report.add("updates", new com.google.gson.JsonArray());
            report.getAsJsonArray("updates").add(body.getAsJsonObject("data"));
        }
        answer(exchange, 200, wrap(report));
    }

    /** A guest is ready: it may call once its case is open, else it waits. */
    private static void calls(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String hash = token != null && token.startsWith("Bearer ") ? token.substring(7) : null;
        if (hash == null || !references.containsKey(hash)) {
            error(exchange, 401, "unknown bearer");
            return;
        }
        JsonObject call = body.getAsJsonObject("data").deepCopy();
        JsonObject attributes = call.getAsJsonObject("attributes");
        String caseId = attributes.has("case-report") ? attributes.get("case-report").getAsString() : null;
        call.addProperty("id", String.valueOf(ids.incrementAndGet()));
        attributes.addProperty("next-action", caseId != null && caseReports.containsKey(caseId) ? "call" : "wait");
        answer(exchange, 201, wrap(call));
    }

    /** Queues the guest; its estimated wait is a minute per request ahead of it. */
    private static void requestAgent(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        if (hash(exchange) == null) return;
        JsonObject request = body.getAsJsonObject("agent_request").deepCopy();
        String id = String.valueOf(ids.incrementAndGet());
        request.addProperty("id", id);
        request.addProperty("status", "waiting_time");
        request.addProperty("waiting_time", 60 * agentRequests.size());
        agentRequests.put(id, request);
        JsonObject partner = request.has("partner") ? partners.get(request.get("partner").getAsString()) : null;
        if (partner != null && request.has("uid")) {
            System.setProperty("standin.acd." + request.get("uid").getAsString(), partner.get("agent").getAsString());
        }
        JsonObject answer = new JsonObject();
        answer.add("agent_request", request);
        answer(exchange, 201, answer);
    }

    private static void cancelAgent(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        if (hash(exchange) == null) return;
        if (agentRequests.remove(match.group(1)) == null) error(exchange, 404, "unknown agent request");
        else answer(exchange, 204, null);
    }

    /** The case report of this id as kept (with its "updates"), in JSON; null if unknown. */
    public static synchronized String caseReport(String id) {
        JsonObject report = caseReports.get(id);
        return report != null ? report.toString() : null;
    }

    /** The pictures uploaded (standin.Uploads), in JSON. */
    public static synchronized String uploads() {
        return Uploads.uploads();
    }

    static boolean isHash(String hash) {
        return references.containsKey(hash);
    }

    /** The known reference hash of a "Token reference=<hash>" header, else answers 401 and null. */
    private static String hash(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "Token reference=";
        String hash = token != null && token.startsWith(prefix) ? token.substring(prefix.length()) : null;
        if (hash != null && references.containsKey(hash)) return hash;
        error(exchange, 401, "unknown token reference");
        return null;
    }

    static JsonObject wrap(JsonObject data) {
        JsonObject document = new JsonObject();
        document.add("data", data);
        return document;
    }

    static void error(HttpExchange exchange, int code, String title) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(code));
        error.addProperty("title", title);
        List<JsonObject> errors = new ArrayList<>();
        errors.add(error);
        JsonObject document = new JsonObject();
        document.add("errors", new com.google.gson.Gson().toJsonTree(errors));
        answer(exchange, code, document);
    }

    static void answer(HttpExchange exchange, int code, JsonObject document) throws IOException {
        if (document == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = document.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
