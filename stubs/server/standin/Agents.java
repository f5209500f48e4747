/*
 * Stand-in for the agent side of the SDK's REST backend (part of BackendServer, which routes here):
 * temporary tokens, which it "mails" by setting the System property backend.mail.<address> to the
 * token (no mail server here), agent tokens traded for them, the agent's identity with its consent,
 * usecases, provider and pending code (pincode), recordings, prospects (leads) and quality-of-service
 * reports. Agents, usecases, consent, provider and API keys are seeded from the "agent-side" block of
 * backend.json; all the rest is made and kept in memory. An unknown agent token or API key gets 401.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import static standin.BackendServer.answer;
import static standin.BackendServer.error;
import static standin.BackendServer.ids;
import static standin.BackendServer.wrap;

final class Agents {
    private static JsonObject seed = new JsonObject();
    /** Identities by e-mail address (attributes, with the ids of the agent's usecases). */
    private static final Map<String, JsonObject> agents = new LinkedHashMap<>();
    /** Pending temporary tokens by id: {email, value}. */
    private static final Map<String, JsonObject> temporaryTokens = new LinkedHashMap<>();
    /** E-mail addresses by agent token. */
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    /** Pincodes by value, each with its owner's address under "owner". */
    private static final Map<String, JsonObject> pincodes = new LinkedHashMap<>();
    private static final Map<String, JsonObject> recordings = new LinkedHashMap<>();
    static final Map<String, JsonObject> prospects = new LinkedHashMap<>();
    static final Map<String, JsonObject> reports = new LinkedHashMap<>();

    private Agents() {}

    static void routes(Map<String, BackendServer.Handler> routes) {
        routes.put("POST /v2/temporary-tokens", Agents::createTemporaryToken);
        routes.put("PATCH /v2/temporary-tokens/([^/]+)", Agents::resendTemporaryToken);
        routes.put("POST /v2/authorization-tokens", Agents::createAuthorizationToken);
        routes.put("DELETE /v2/authorization-tokens/([^/]+)", Agents::deleteAuthorizationToken);
        routes.put("GET /v2/identity", Agents::identity);
        routes.put("PATCH /v2/identity", Agents::updateIdentity);
        routes.put("GET /v2/usecases/([^/]+)", Agents::usecase);
        routes.put("POST /v2/pincodes", Agents::createPincode);
        routes.put("(GET|PATCH|DELETE) /v2/pincodes/([^/]+)", Agents::pincode);
        routes.put("POST /v2/notification-tests", (exchange, match, body) -> {
            if (agent(exchange) != null) answer(exchange, 204, null);
        });
        routes.put("POST /v2/recordings", Agents::createRecording);
        routes.put("PATCH /v2/recordings/([^/]+)", Agents::updateRecording);
        routes.put("POST /v2/prospects", Agents::createProspect);
        routes.put("POST /v1.7/quality-of-service", Agents::uploadQualityOfService);
    }

    static void seed(JsonObject block) {
        seed = block;
        for (Map.Entry<String, JsonElement> e : block.getAsJsonObject("agents").entrySet()) {
            agents.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
        }
    }

    static void clear() {
        agents.clear();
        temporaryTokens.clear();
        tokens.clear();
        pincodes.clear();
        recordings.clear();
        prospects.clear();
        reports.clear();
    }

    private static JsonObject resource(String id, String type, JsonObject attributes) {
        JsonObject resource = new JsonObject();
        resource.addProperty("id", id);
        resource.addProperty("type", type);
        resource.add("attributes", attributes);
        return resource;
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject data = body != null ? body.getAsJsonObject("data") : null;
        return data != null && data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject();
    }

    /** The id a JSON:API resource's relationship links to, or null. */
    private static String linked(JsonObject resource, String relationship) {
        JsonObject relationships = resource.has("relationships") ? resource.getAsJsonObject("relationships") : null;
        JsonElement link = relationships != null && relationships.has(relationship) ? relationships.getAsJsonObject(relationship).get("data") : null;
        return link != null && link.isJsonObject() ? text(link.getAsJsonObject(), "id") : null;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static void createTemporaryToken(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = text(attributes(body), "email-address");
        if (email == null || !agents.containsKey(email)) {
            error(exchange, 404, "unknown agent");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        JsonObject token = new JsonObject();
        token.addProperty("email", email);
        token.addProperty("value", UUID.randomUUID().toString());
        temporaryTokens.put(id, token);
        mail(token);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("email-address", email);
        answer(exchange, 201, wrap(resource(id, "temporary-tokens", attributes)));
    }

    private static void mail(JsonObject token) {
        System.setProperty("backend.mail." + token.get("email").getAsString(), token.get("value").getAsString());
    }

    private static void resendTemporaryToken(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        JsonObject token = temporaryTokens.get(match.group(1));
        if (token == null) {
            error(exchange, 404, "unknown temporary token");
            return;
        }
        mail(token);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("email-address", token.get("email").getAsString());
        answer(exchange, 200, wrap(resource(match.group(1), "temporary-tokens", attributes)));
    }

    /** Trades a pending temporary token (used once) for a new agent token. */
    private static void createAuthorizationToken(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        JsonObject attributes = attributes(body);
        String value = text(attributes, "temporary-token");
        String email = null;
        for (Map.Entry<String, JsonObject> e : temporaryTokens.entrySet()) {
            if (e.getValue().get("value").getAsString().equals(value)) {
                email = e.getValue().get("email").getAsString();
                temporaryTokens.remove(e.getKey());
                break;
            }
        }
        if (email == null) {
            error(exchange, 422, "invalid temporary token");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        JsonObject agent = agents.get(email);
        agent.addProperty("connected-at", java.time.Instant.now().toString());
        if (text(attributes, "fcm-token") != null) agent.add("fcm-token", attributes.get("fcm-token"));
        JsonObject answer = new JsonObject();
        answer.addProperty("value", token);
        answer(exchange, 201, wrap(resource(null, "authorization-tokens", answer)));
    }

    private static void deleteAuthorizationToken(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        if (tokens.remove(match.group(1)) == null) error(exchange, 404, "unknown token");
        else answer(exchange, 204, null);
    }

    /** The address of the agent whose bearer token this is, else answers 401 and null. */
    private static String agent(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (email == null) error(exchange, 401, "unknown agent token");
        return email;
    }

    /** The agent's address of this agent token, or null. */
    static String email(String token) {
        return tokens.get(token);
    }

    private static JsonObject usecase(String id) {
        JsonObject usecase = seed.getAsJsonObject("usecases").getAsJsonObject(id);
        return usecase == null ? null : resource(id, "usecases", usecase.deepCopy());
    }

    /** The identity with its consent (while one is required), usecases, provider and pincode. */
    private static JsonObject identityDocument(String email) {
        JsonObject agent = agents.get(email);
        JsonObject attributes = agent.deepCopy();
        attributes.remove("usecases");
        JsonObject document = wrap(resource(email, "identities", attributes));
        JsonArray included = new JsonArray();
        if (agent.get("require-consent").getAsBoolean()) {
            included.add(resource("1", "agent-consents", seed.getAsJsonObject("consent").deepCopy()));
        }
        for (JsonElement id : agent.getAsJsonArray("usecases")) included.add(usecase(id.getAsString()));
        included.add(resource("1", "providers", seed.getAsJsonObject("provider").deepCopy()));
        for (JsonObject pincode : pincodes.values()) {
            if (pincode.get("owner").getAsString().equals(email)) included.add(pincodeResource(pincode));
        }
        document.add("included", included);
        return document;
    }

    private static void identity(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email != null) answer(exchange, 200, identityDocument(email));
    }

    /** Takes a new FCM token, or the acceptance of the consent (by its id). */
    private static void updateIdentity(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email == null) return;
        JsonObject attributes = attributes(body);
        JsonObject agent = agents.get(email);
        if (attributes.has("accept-consent")) {
            if (!"1".equals(text(attributes, "accept-consent"))) {
                error(exchange, 422, "unknown consent");
                return;
            }
            agent.addProperty("require-consent", false);
        }
        if (attributes.has("fcm-token")) agent.add("fcm-token", attributes.get("fcm-token"));
        answer(exchange, 200, identityDocument(email));
    }

    private static void usecase(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email == null) return;
        String id = match.group(1);
        boolean own = false;
        for (JsonElement e : agents.get(email).getAsJsonArray("usecases")) own |= e.getAsString().equals(id);
        if (!own) error(exchange, 404, "unknown usecase");
        else answer(exchange, 200, wrap(usecase(id)));
    }

    private static JsonObject pincodeResource(JsonObject pincode) {
        JsonObject resource = pincode.deepCopy();
        resource.remove("owner");
        return resource;
    }

    /** A new code for one of the agent's usecases, with the case report its guest will join. */
    private static void createPincode(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email == null) return;
        JsonObject data = body.getAsJsonObject("data");
        JsonObject attributes = attributes(body);
        String media = text(attributes, "media");
        if (media == null || !media.equals("url") && text(attributes, "recipient") == null) {
            error(exchange, 422, "a code sent by " + media + " needs a recipient");
            return;
        }
        String value;
        do {
            value = String.format("%06d", new java.util.Random().nextInt(1000000));
        } while (pincodes.containsKey(value));
        JsonObject report = new JsonObject();
        String reportId = String.valueOf(ids.incrementAndGet());
        report.addProperty("id", reportId);
        report.addProperty("pincode", value);
        BackendServer.caseReports.put(reportId, report);
        if (media.equals("url")) attributes.addProperty("url", System.getProperty("universal.url") + "code/" + value);
        attributes.addProperty("mpi", "mp-" + value); // the meeting point of the code's call
        JsonObject pincode = resource(value, "pincodes", attributes);
        JsonObject relationships = data.has("relationships") ? data.getAsJsonObject("relationships") : new JsonObject();
        JsonObject linkage = new JsonObject();
        linkage.addProperty("id", reportId);
        linkage.addProperty("type", "case-reports");
        relationships.add("case-report", wrap(linkage));
        pincode.add("relationships", relationships);
        pincode.addProperty("owner", email);
        pincodes.put(value, pincode);
        answer(exchange, 201, wrap(pincodeResource(pincode)));
    }

    /** Fetches, resends (to its recipient again) or deletes one of the agent's codes. */
    private static void pincode(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email == null) return;
        JsonObject pincode = pincodes.get(match.group(2));
        if (pincode == null || !pincode.get("owner").getAsString().equals(email)) {
            error(exchange, 404, "unknown pincode");
            return;
        }
        switch (match.group(1)) {
            case "DELETE":
                pincodes.remove(match.group(2));
                answer(exchange, 204, null);
                return;
            case "PATCH":
                if ("url".equals(text(pincode.getAsJsonObject("attributes"), "media"))) {
                    error(exchange, 422, "a URL code is not sent");
                    return;
                }
                pincode.getAsJsonObject("attributes").addProperty("resend", true);
                break;
            default:
        }
        answer(exchange, 200, wrap(pincodeResource(pincode)));
    }

    private static void createRecording(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = agent(exchange);
        if (email == null) return;
        if (!agents.get(email).get("recording").getAsBoolean()) {
            error(exchange, 403, "recording not allowed");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        JsonObject recording = resource(id, "recordings", attributes(body));
        recordings.put(id, recording);
        answer(exchange, 201, wrap(recording));
    }

    /** Moves a recording on: created, then started, then completed. */
    private static void updateRecording(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        if (agent(exchange) == null) return;
        JsonObject recording = recordings.get(match.group(1));
        if (recording == null) {
            error(exchange, 404, "unknown recording");
            return;
        }
        String status = text(attributes(body), "status");
        String now = recording.getAsJsonObject("attributes").get("status").getAsString();
        if (!("created".equals(now) && "started".equals(status) || "started".equals(now) && "completed".equals(status))) {
            error(exchange, 409, "recording is " + now);
            return;
        }
        recording.getAsJsonObject("attributes").addProperty("status", status);
        answer(exchange, 200, wrap(recording));
    }

    private static void createProspect(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String email = text(attributes(body), "email-address");
        if (email == null || !email.contains("@")) {
            error(exchange, 422, "invalid e-mail address");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        JsonObject prospect = resource(id, "prospects", attributes(body));
        prospects.put(id, prospect);
        answer(exchange, 201, wrap(prospect));
    }

    /** Keeps the report under a new URL, with a key of the seeded "api-keys". */
    private static void uploadQualityOfService(HttpExchange exchange, Matcher match, JsonObject body) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = false;
        for (JsonElement key : seed.getAsJsonArray("api-keys")) known |= ("ApiKey " + key.getAsString()).equals(header);
        if (!known) {
            error(exchange, 401, "unknown API key");
            return;
        }
        String id = String.valueOf(ids.incrementAndGet());
        reports.put(id, body);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", System.getProperty("universal.url") + "quality-of-service/" + id);
        answer(exchange, 201, answer);
    }
}
