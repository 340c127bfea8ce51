// Stand-in for the auth ("amas") endpoint, checking user names and passwords against users.json:
//  - the sign-in service the sign-in SDK stand-in and preflight use:
//      POST /signin (form username, password): {"id", "name", "email", "access_token"}, or 401 {"error"}
//      GET /permissions (Authorization: Bearer <access_token>): the user's preflight accounts,
//      {"masters": [{"id", "title", "permissions", "publications": [{"id", "title", "name", "permissions",
//      "_links": {"producer": {"href"}}}]}]}
//  - the project's native sign-in integrator (the direct entitlement service the entitlement service names):
//      POST /integrator/SignInWithCredentials (XML <credentials><emailAddress/><password/></credentials>):
//      <result httpResponseCode="200"><authToken>..</authToken></result>, or httpResponseCode="401" with
//      errorCode="InvalidCredentials"
//  - the project's web sign-in integrator (the page the entitlement service names when the project's
//    recommendedIntegrator is "web"):
//      GET /integrator/webSignIn?uuid=..&redirectUrl=.. : the sign-in form (web-sign-in.html), which posts back
//      POST /integrator/webSignIn (same query, form username, password): 303 to redirectUrl (an RFC 6570 template,
//      {?name,...}) with requestId, and errorCode "error" and errorMessage for a wrong user name or password;
//      a signed-in user's auth token goes to the device with its next /projectInfo
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

final class AuthHandler extends ServiceHandler {

    static final long ACCESS_TOKEN_MILLIS = 24 * 60 * 60 * 1000L;

    private final SampleData _data;
    private final Signer _signer;
    private final EntitlementHandler _entitlements;

    AuthHandler(SampleData data, Signer signer, EntitlementHandler entitlements, String context) {
        super(context);
        _data = data;
        _signer = signer;
        _entitlements = entitlements;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        if ((StandInServer.INTEGRATOR_PATH + "/SignInWithCredentials").equals(path) && isMethod(exchange, "POST")) {
            signInWithCredentials(exchange);
        } else if ((StandInServer.INTEGRATOR_PATH + StandInServer.WEB_SIGN_IN_PATH).equals(path)) {
            webSignIn(exchange);
        } else if ("/signin".equals(path) && isMethod(exchange, "POST")) {
            Map<String, List<String>> form = decodePairs(body(exchange));
            String userName = first(form, "username");
            String password = first(form, "password");
            if (userName == null || password == null) {
                error(exchange, 400, "User name and password are required");
                return;
            }
            JsonNode user = _data.checkPassword(userName, password);
            if (user == null) {
                error(exchange, 401, "Incorrect user name or password");
                return;
            }
            ObjectNode out = MAPPER.createObjectNode();
            out.put("id", user.path("id").asText());
            out.put("name", user.path("name").asText());
            out.put("email", user.path("email").asText());
            out.put("access_token", _signer.token(Signer.fields("kind", "amas", "user", user.path("id").asText()), ACCESS_TOKEN_MILLIS));
            sendJson(exchange, 200, "application/json", out);
        } else if ("/permissions".equals(path) && isMethod(exchange, "GET")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> session = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : _signer.readToken(authorization.substring("Bearer ".length()), "amas");
            JsonNode user = session == null ? null : _data.userById(session.get("user"));
            if (user == null) {
                error(exchange, 401, "Sign in first");
                return;
            }
            ObjectNode out = MAPPER.createObjectNode();
            ArrayNode masters = out.putArray("masters");
            for (JsonNode master : user.path("masters")) {
                ObjectNode copy = masters.addObject();
                copy.put("id", master.path("id").asText());
                copy.put("title", master.path("title").asText());
                copy.set("permissions", master.path("permissions").isArray() ? master.get("permissions") : MAPPER.createArrayNode());
                ArrayNode publications = copy.putArray("publications");
                for (JsonNode publication : master.path("publications")) {
                    ObjectNode entry = publication.deepCopy();
                    entry.putObject("_links").putObject("producer").put("href", "/publication/" + publication.path("id").asText());
                    publications.add(entry);
                }
            }
            sendJson(exchange, 200, "application/json", out);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void signInWithCredentials(HttpExchange exchange) throws Exception {
        String emailAddress;
        String password;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body(exchange).getBytes(StandardCharsets.UTF_8)));
            emailAddress = document.getElementsByTagName("emailAddress").item(0).getTextContent();
            password = document.getElementsByTagName("password").item(0).getTextContent();
        } catch (Exception e) {
            sendText(exchange, 400, "application/xml", "<result httpResponseCode=\"400\" errorCode=\"BadRequest\"/>");
            return;
        }
        JsonNode user = _data.checkPassword(emailAddress, password);
        if (user == null) {
            sendText(exchange, 200, "application/xml", "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
        } else {
            String token = _signer.token(Signer.fields("kind", "direct", "user", user.path("id").asText()), ACCESS_TOKEN_MILLIS);
            sendText(exchange, 200, "application/xml", "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
        }
    }

    private void webSignIn(HttpExchange exchange) throws Exception {
        Map<String, List<String>> query = query(exchange);
        String device = first(query, "uuid");
        String redirectUrl = first(query, "redirectUrl");
        if (device == null || redirectUrl == null) {
            error(exchange, 400, "uuid and redirectUrl are required");
        } else if (isMethod(exchange, "GET", "HEAD")) {
            send(exchange, 200, "text/html", Files.readAllBytes(new File(_data.getRoot(), "web-sign-in.html").toPath()));
        } else if (isMethod(exchange, "POST")) {
            Map<String, List<String>> form = decodePairs(body(exchange));
            JsonNode user = _data.checkPassword(first(form, "username"), first(form, "password"));
            Map<String, String> result = new HashMap<String, String>();
            result.put("requestId", UUID.randomUUID().toString());
            if (user == null) {
                result.put("errorCode", "error");
                result.put("errorMessage", "Incorrect user name or password");
            } else {
                _entitlements.signedInOnWeb(device, user.path("id").asText());
            }
            exchange.getResponseHeaders().set("Location", expandQuery(redirectUrl, result));
            send(exchange, 303, null, null);
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    /** Expands the template's {?name,...} expressions with the values given; names without a value are left out. */
    private static String expandQuery(String template, Map<String, String> values) throws UnsupportedEncodingException {
        Matcher expression = Pattern.compile("\\{\\?([^}]*)\\}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (expression.find()) {
            StringBuilder query = new StringBuilder();
            for (String name : expression.group(1).split(",")) {
                String value = values.get(name.trim());
                if (value != null) {
                    query.append(query.length() == 0 ? '?' : '&').append(name.trim()).append('=')
                            .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
                }
            }
            expression.appendReplacement(out, Matcher.quoteReplacement(query.toString()));
        }
        expression.appendTail(out);
        return out.toString();
    }
}
