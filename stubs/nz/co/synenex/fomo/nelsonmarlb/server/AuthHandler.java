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
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

final class AuthHandler extends ServiceHandler {

    static final long ACCESS_TOKEN_MILLIS = 24 * 60 * 60 * 1000L;

    private final SampleData _data;
    private final Signer _signer;
    AuthHandler(SampleData data, Signer signer, String context) {
        super(context);
        _data = data;
        _signer = signer;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        if ((StandInServer.INTEGRATOR_PATH + "/SignInWithCredentials").equals(path) && isMethod(exchange, "POST")) {
            signInWithCredentials(exchange);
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
}
