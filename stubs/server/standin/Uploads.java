/*
 * Stand-in for the picture uploads of the SDK's REST backend (part of BackendServer, which routes
 * here): v1.7 pictures, signed by an agent token (X-Authorization-Token); v2 pictures and picture
 * groups, signed by a guest's reference hash (X-Authorization-Hash); AR pictures of a case
 * report, signed by a hash (Authorization). It keeps each upload it accepts, as received, for
 * tests (uploads()); an unknown token or hash gets 401, a picture without content 422, an unknown
 * group or case report 404.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import static standin.BackendServer.answer;
import static standin.BackendServer.error;
import static standin.BackendServer.ids;
import static standin.BackendServer.wrap;

final class Uploads {
    private static final List<JsonObject> uploads = new ArrayList<>();
    private static final Map<String, JsonObject> groups = new LinkedHashMap<>();

    private Uploads() {}

    static void routes(Map<String, BackendServer.Handler> routes) {
        routes.put("POST /v1.7/user/uploadPictures", Uploads::uploadPicture);
        routes.put("POST /v2/upload-picture-groups", Uploads::createGroup);
        routes.put("POST /v2/upload-pictures", Uploads::uploadPictureV2);
        routes.put("POST /v2/ar-pictures", Uploads::uploadArPicture);
    }

    static void clear() {
        uploads.clear();
        groups.clear();
    }

    /** The signer of a "Bearer <credential>" header that `known` accepts, else answers 401 and null. */
    private static String signer(HttpExchange exchange, String header, java.util.function.Function<String, String> known) throws IOException {
        String value = exchange.getRequestHeaders().getFirst(header);
        String signer = value != null && value.startsWith("Bearer ") ? known.apply(value.substring(7)) : null;
        if (signer == null) error(exchange, 401, "unknown " + header);
        return signer;
    }

    private static String hash(String hash) {
        return BackendServer.isHash(hash) ? hash : null;
    }

    private static void keep(String route, String signer, JsonObject body) {
        JsonObject upload = new JsonObject();
        upload.addProperty("route", route);
        upload.addProperty("signer", signer);
        upload.add("body", body);
        uploads.add(upload);
    }

    private static boolean hasContent(HttpExchange exchange, JsonObject attributes) throws IOException {
        if (attributes != null && attributes.has("content") && !attributes.get("content").getAsString().isEmpty()) return true;
        error(exchange, 422, "no content");
        return false;
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject data = body != null && body.has("data") ? body.getAsJsonObject("data") : null;
        return data != null && data.has("attributes") ? data.getAsJsonObject("attributes") : null;
    }

    private static void uploadPicture(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String agent = signer(exchange, "X-Authorization-Token", Agents::email);
        if (agent == null || !hasContent(exchange, body != null ? body.getAsJsonObject("uploadPicture") : null)) return;
        keep("v1.7/user/uploadPictures", agent, body);
        answer(exchange, 204, null);
    }

    private static void createGroup(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String hash = signer(exchange, "X-Authorization-Hash", Uploads::hash);
        if (hash == null) return;
        JsonObject group = body.getAsJsonObject("data").deepCopy();
        group.addProperty("id", String.valueOf(ids.incrementAndGet()));
        groups.put(group.get("id").getAsString(), group);
        keep("v2/upload-picture-groups", hash, body);
        answer(exchange, 201, wrap(group));
    }

    private static void uploadPictureV2(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String hash = signer(exchange, "X-Authorization-Hash", Uploads::hash);
        if (hash == null || !hasContent(exchange, attributes(body))) return;
        JsonObject relationships = body.getAsJsonObject("data").getAsJsonObject("relationships");
        if (relationships != null && relationships.has("group")
                && !groups.containsKey(relationships.getAsJsonObject("group").getAsJsonObject("data").get("id").getAsString())) {
            error(exchange, 404, "unknown group");
            return;
        }
        keep("v2/upload-pictures", hash, body);
        answer(exchange, 201, wrap(created(body)));
    }

    private static void uploadArPicture(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String hash = signer(exchange, "Authorization", Uploads::hash);
        if (hash == null || !hasContent(exchange, attributes(body))) return;
        JsonObject attributes = attributes(body);
        if (!attributes.has("case-id") || !BackendServer.caseReports.containsKey(attributes.get("case-id").getAsString())) {
            error(exchange, 404, "unknown case report");
            return;
        }
        keep("v2/ar-pictures", hash, body);
        answer(exchange, 201, wrap(created(body)));
    }

    private static JsonObject created(JsonObject body) {
        JsonObject data = body.getAsJsonObject("data").deepCopy();
        data.addProperty("id", String.valueOf(ids.incrementAndGet()));
        return data;
    }

    /** What was uploaded, in order: each with its route, its signer (agent or hash) and body, in JSON. */
    static String uploads() {
        return new Gson().toJson(uploads);
    }
}
