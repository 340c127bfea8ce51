// Stand-in for the entitlement service (the "entitlement" endpoint). Every call names projectId (a
// publication of the data folder), appId, appVersion and uuid (the device); a signed-in user's token
// comes in the x-dps-auth-token header. Paths:
//   GET  /projectInfo        signed project access ticket, sign-in integrators, metering state; the auth
//                            token of a user who signed in on the web integrator's page on this device
//   GET  /entitlements       signed entitlement tickets for the asked productId values the user holds
//                            (users.json); none for an anonymous device
//   GET  /offers             the project's offers for the asked productId values
//   POST /receipts           refused: the project has no store settings, so nothing is ever bought
//   POST /contentVisibility  which restricted entities ({id: "productId,..."}) the user may see
//   GET  /subscriptions      the user's subscription state
//   POST /signIn             trades a sign-in service token (integrator) for the service's auth token
//   POST /refreshAuthToken   a fresh auth token for a valid one
//   POST /articleViewed      counts a metered preview of articleName for the device
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

final class EntitlementHandler extends ServiceHandler {

    static final long PROJECT_TICKET_MILLIS = 60 * 60 * 1000L;
    static final long ENTITLEMENT_MILLIS = 24 * 60 * 60 * 1000L;
    static final long AUTH_TOKEN_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final StandInServer _server;
    private final SampleData _data;
    private final Signer _signer;
    /** Articles previewed under metering, per project and device. */
    private final Map<String, Set<String>> _previews = new ConcurrentHashMap<String, Set<String>>();
    /** Users signed in on the web integrator's page, by device, until the device's next /projectInfo. */
    private final Map<String, String> _webSignIns = new ConcurrentHashMap<String, String>();

    EntitlementHandler(StandInServer server, SampleData data, Signer signer, String context) {
        super(context);
        _server = server;
        _data = data;
        _signer = signer;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        Map<String, List<String>> query = query(exchange);
        String project = first(query, "projectId");
        JsonNode settings = project == null ? null : _data.project(project);
        if (settings == null) {
            error(exchange, 404, "Unknown project");
            return;
        }
        String device = first(query, "uuid");
        String token = exchange.getRequestHeaders().getFirst("x-dps-auth-token");
        Map<String, String> session = _signer.readToken(token, "auth");
        JsonNode user = session == null ? null : _data.userById(session.get("user"));
        boolean isPost = isMethod(exchange, "POST");

        if ("/projectInfo".equals(path) && !isPost) {
            // An unknown or stale token only leaves the device anonymous here.
            sendJson(exchange, 200, "application/json", projectInfo(project, settings, device));
        } else if ("/signIn".equals(path) && isPost) {
            Map<String, String> signIn = _signer.readToken(token, "direct");
            if (signIn == null || _data.userById(signIn.get("user")) == null) {
                error(exchange, 401, "The sign-in token is not valid");
            } else {
                sendJson(exchange, 200, "application/json", MAPPER.createObjectNode().put("authToken", authToken(signIn.get("user"))));
            }
        } else if (token != null && user == null) {
            error(exchange, 401, "The auth token is not valid");
        } else if ("/refreshAuthToken".equals(path) && isPost) {
            if (user == null) {
                error(exchange, 401, "No one is signed in");
            } else {
                sendJson(exchange, 200, "application/json", MAPPER.createObjectNode().put("authToken", authToken(user.path("id").asText())));
            }
        } else if ("/entitlements".equals(path) && !isPost) {
            sendJson(exchange, 200, "application/json", entitlements(project, device, user, all(query, "productId")));
        } else if ("/offers".equals(path) && !isPost) {
            ObjectNode out = MAPPER.createObjectNode();
            ArrayNode offers = out.putArray("offers");
            for (JsonNode offer : settings.path("offers")) {
                if (all(query, "productId").contains(offer.path("productId").asText())) {
                    offers.add(offer);
                }
            }
            sendJson(exchange, 200, "application/json", out);
        } else if ("/receipts".equals(path) && isPost) {
            error(exchange, 412, "The project has no store settings");
        } else if ("/contentVisibility".equals(path) && isPost) {
            sendJson(exchange, 200, "application/json", contentVisibility(MAPPER.readTree(body(exchange)), user));
        } else if ("/subscriptions".equals(path) && !isPost) {
            ObjectNode out = MAPPER.createObjectNode();
            if (user == null) {
                out.putNull("subscriptionState");
            } else {
                ObjectNode state = out.putObject("subscriptionState");
                state.put("userId", user.path("id").asText());
                ArrayNode active = state.putArray("activeProductIds");
                for (JsonNode offer : settings.path("offers")) {
                    String productId = offer.path("productId").asText();
                    if ("subscription".equals(offer.path("type").asText()) && SampleData.isEntitled(user, productId)) {
                        active.add(productId);
                    }
                }
            }
            sendJson(exchange, 200, "application/json", out);
        } else if ("/articleViewed".equals(path) && isPost) {
            String article = first(query, "articleName");
            if (article == null || device == null) {
                error(exchange, 400, "articleName and uuid are required");
                return;
            }
            if (canPreview(project, device, article)) {
                previews(project, device).add(article);
            }
            sendJson(exchange, 200, "application/json", metering(project, settings, device));
        } else {
            error(exchange, 404, "Not found");
        }
    }

    /**
     * True while metering is on and the device has already previewed the article this period or has
     * previews left.
     */
    boolean canPreview(String project, String device, String article) throws IOException {
        JsonNode settings = project == null ? null : _data.project(project);
        JsonNode metering = settings == null ? null : settings.path("metering");
        if (metering == null || !metering.path("enabled").asBoolean(false) || device == null) {
            return false;
        }
        Set<String> viewed = previews(project, device);
        return viewed.contains(article) || viewed.size() < metering.path("threshold").asInt(0);
    }

    /** The web integrator's page signed the user in on the device. */
    void signedInOnWeb(String device, String userId) {
        _webSignIns.put(device, userId);
    }

    private Set<String> previews(String project, String device) {
        return _previews.computeIfAbsent(project + "\n" + device, key -> new CopyOnWriteArraySet<String>());
    }

    private ObjectNode projectInfo(String project, JsonNode settings, String device) {
        long now = System.currentTimeMillis();
        String ticket = _signer.ticket(Signer.fields("kind", "project", "project", project, "device", device), PROJECT_TICKET_MILLIS);
        ObjectNode out = MAPPER.createObjectNode();
        out.put("accessTicket", ticket);
        out.put("signature", _signer.sign(ticket));
        out.put("signingKeyId", Signer.KEY_ID);
        out.put("timeStamp", now);
        out.put("duration", PROJECT_TICKET_MILLIS);
        out.put("secureContentLevel", settings.path("secureContentLevel").asText("public"));
        String integrator = settings.path("recommendedIntegrator").asText(null);
        String integratorUrl = _server.getBaseUrl() + StandInServer.AUTH_PATH + StandInServer.INTEGRATOR_PATH;
        if ("native".equals(integrator)) {
            out.put("recommendedIntegrator", integrator);
            out.putObject("integrators").putObject(integrator).put("serviceUrl", integratorUrl);
        } else if ("web".equals(integrator)) {
            out.put("recommendedIntegrator", integrator);
            out.putObject("integrators").putObject(integrator).put("webAuthenticationUrl", integratorUrl + StandInServer.WEB_SIGN_IN_PATH + "{?uuid,redirectUrl}");
        }
        String webUser = device == null ? null : _webSignIns.remove(device);
        if (webUser != null) {
            out.put("authToken", authToken(webUser));
        }
        out.set("metering", metering(project, settings, device));
        return out;
    }

    private ObjectNode metering(String project, JsonNode settings, String device) {
        JsonNode metering = settings.path("metering");
        ObjectNode out = MAPPER.createObjectNode();
        boolean enabled = metering.path("enabled").asBoolean(false);
        out.put("enabled", enabled);
        out.put("period", metering.path("period").asText("month"));
        int threshold = metering.path("threshold").asInt(0);
        out.put("threshold", threshold);
        out.put("nextPeriodStart", LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1)
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        Set<String> viewed = device == null ? Collections.<String>emptySet() : previews(project, device);
        out.put("remainingPreviews", enabled ? Math.max(0, threshold - viewed.size()) : 0);
        ArrayNode consumed = out.putArray("consumedPreviews");
        for (String article : viewed) {
            consumed.add(article);
        }
        return out;
    }

    private ObjectNode entitlements(String project, String device, JsonNode user, List<String> productIds) {
        ObjectNode out = MAPPER.createObjectNode();
        ArrayNode entitlements = out.putArray("entitlements");
        for (String productId : productIds) {
            if (SampleData.isEntitled(user, productId)) {
                String userId = user.path("id").asText();
                String ticket = _signer.ticket(Signer.fields("kind", "entitlement", "project", project, "productId", productId,
                        "user", userId, "device", device), ENTITLEMENT_MILLIS);
                ObjectNode entitlement = entitlements.addObject();
                entitlement.put("productId", productId);
                entitlement.putArray("sources").add("user");
                entitlement.put("subscriberId", userId);
                entitlement.put("subscriberType", "user");
                entitlement.put("timeStamp", System.currentTimeMillis());
                entitlement.put("duration", ENTITLEMENT_MILLIS);
                entitlement.put("accessTicket", ticket);
                entitlement.put("signature", _signer.sign(ticket));
                entitlement.put("signingKeyId", Signer.KEY_ID);
            }
        }
        return out;
    }

    /** Each restricted entity is visible when it names no product or the user holds one it names. */
    private ObjectNode contentVisibility(JsonNode restricted, JsonNode user) throws Exception {
        Map<String, Boolean> visibility = new TreeMap<String, Boolean>();
        for (Map.Entry<String, JsonNode> entry : restricted.properties()) {
            boolean visible = entry.getValue().asText().trim().isEmpty();
            for (String productId : entry.getValue().asText().split(",")) {
                visible |= SampleData.isEntitled(user, productId.trim());
            }
            visibility.put(entry.getKey(), visible);
        }
        ObjectNode out = MAPPER.createObjectNode();
        ObjectNode map = out.putObject("visibility");
        for (Map.Entry<String, Boolean> entry : visibility.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        out.put("timestamp", System.currentTimeMillis() / 1000);
        out.put("duration", 3600);
        out.put("hash", SampleData.hex(MessageDigest.getInstance("MD5").digest(map.toString().getBytes(StandardCharsets.UTF_8))));
        return out;
    }

    private String authToken(String userId) {
        return _signer.token(Signer.fields("kind", "auth", "user", userId), AUTH_TOKEN_MILLIS);
    }
}
