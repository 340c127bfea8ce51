// Stand-in for the delivery service (the "edge" and "preview_edge" endpoints): serves the sample
// publication from the stand-in server's data folder. Paths below the endpoint:
//   /publication/{pub}                                publication (links: getEntity, search, ...)
//   /publication/{pub}/{type}/{name}                  an entity (view, article, banner, dynamicbanner,
//                                                     layout, cardtemplate); a view comes with its layout
//                                                     and, for embed=all, its first page of elements;
//                                                     links name a version (name;version=V), which the
//                                                     current files answer
//   /publication/{pub}/view/{name}/elements           a page of a view's elements (page=, or findType= and
//                                                     findName= for the page holding that element)
//   /publication/{pub}/article/{name}/productIds      the article's product ids
//   /publication/{pub}/search, .../search/elements    articles whose text holds every word of query=
//   /publication/{pub}/{type}/{name}/contents/...     an entity's files; the folder itself answers with its
//                                                     manifest.json, manifest.xml gets its resource list
//   /publication/{pub}/sharedresource/{name}[/latest] a shared resource's link and newest version
//   /publication/{pub}/contents/...                   publication files (logo); /publication/{pub}/logo
//                                                     redirects to the logo with a token
// Metadata needs a signed access ticket (project or entitlement) or an edge auth token and answers with
// a new edge auth token; files of a locked article (accessState protected or metered) need a token of
// scope "contents" for it, which only an entitlement to one of its product ids (or a metered preview)
// earns. The preview endpoint serves the same publication.
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DeliveryHandler extends ServiceHandler {

    static final String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    static final String VIEW = "application/vnd.adobe.view+json; version=2";
    static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    static final String SEARCH = "application/vnd.adobe.search+json; version=2";
    static final String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
    static final String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    static final String SYMBOLIC_LINK = "application/vnd.adobe.symboliclink+json";

    /** Elements per page of a view or a search. */
    static final int PAGE_SIZE = 4;
    static final long TOKEN_MILLIS = 60 * 60 * 1000L;

    private static final Map<String, String> ENTITY_TYPE = new HashMap<String, String>();
    private static final Map<String, String> MEDIA_TYPE = new HashMap<String, String>();

    static {
        ENTITY_TYPE.put("view", "view");
        ENTITY_TYPE.put("article", "article");
        ENTITY_TYPE.put("banner", "banner");
        ENTITY_TYPE.put("dynamicbanner", "dynamicBanner");
        ENTITY_TYPE.put("layout", "layout");
        ENTITY_TYPE.put("cardtemplate", "cardTemplate");
        MEDIA_TYPE.put("view", VIEW);
        MEDIA_TYPE.put("article", "application/vnd.adobe.article+json; version=2");
        MEDIA_TYPE.put("banner", "application/vnd.adobe.banner+json; version=1");
        MEDIA_TYPE.put("dynamicbanner", "application/vnd.adobe.dynamicbanner+json; version=1");
        MEDIA_TYPE.put("layout", "application/vnd.adobe.layout+json; version=1");
        MEDIA_TYPE.put("cardtemplate", "application/vnd.adobe.cardtemplate+json; version=1");
    }

    /** Data file fields the server reads itself instead of passing them on. */
    private static final List<String> SERVER_FIELDS = Arrays.asList("thumbnail", "webLink", "elements", "layout",
            "cardTemplates", "sharedResources", "project", "topLevelContent", "logo", "searchLayout",
            "searchCardTemplate");

    private final StandInServer _server;
    private final SampleData _data;
    private final Signer _signer;
    private final EntitlementHandler _entitlements;
    private final String _context;

    DeliveryHandler(StandInServer server, SampleData data, Signer signer, EntitlementHandler entitlements,
            String context) {
        super(context);
        _server = server;
        _data = data;
        _signer = signer;
        _entitlements = entitlements;
        _context = context;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws Exception {
        if (!isMethod(exchange, "GET", "HEAD")) {
            error(exchange, 405, "Method not allowed");
            return;
        }
        List<String> s = new ArrayList<String>(Arrays.asList(path.split("/")));
        s.removeIf(String::isEmpty);
        if (s.size() < 2 || !"publication".equals(s.get(0)) || _data.publicationDir(s.get(1)) == null) {
            error(exchange, 404, "No such publication");
            return;
        }
        String pub = s.get(1);
        Map<String, List<String>> query = query(exchange);
        String segment = first(query, "deviceSegment");

        if (s.size() == 2) {
            if (requireAccess(exchange, pub) != null) {
                sendMetadata(exchange, PUBLICATION, pub, "publication", "contents", publicationJson(pub, segment));
            }
        } else if ("logo".equals(s.get(2)) && s.size() == 3) {
            sendLogoRedirect(exchange, pub);
        } else if ("contents".equals(s.get(2))) {
            sendFile(exchange, SampleData.fileIn(_data.contentDir(pub, "contents", null), rest(s, 3)));
        } else if ("search".equals(s.get(2)) && (s.size() == 3 || (s.size() == 4 && "elements".equals(s.get(3))))) {
            if (requireAccess(exchange, pub) != null) {
                sendSearch(exchange, pub, segment, first(query, "query"), s.size() == 3, first(query, "page"));
            }
        } else if ("sharedresource".equals(s.get(2)) && s.size() >= 4) {
            sendSharedResource(exchange, pub, s);
        } else if (SampleData.ENTITY_TYPES.contains(s.get(2)) && s.size() >= 4) {
            String type = s.get(2);
            String name = s.get(3).replaceFirst(";.*", "");
            ObjectNode entity = _data.entity(pub, type, name);
            if (entity == null) {
                error(exchange, 404, "No " + type + " named " + name);
            } else if (s.size() == 4) {
                Map<String, String> access = requireAccess(exchange, pub);
                if (access != null) {
                    String scope = "article".equals(type) ? articleScope(access, pub, name, entity) : "contents";
                    boolean embed = "view".equals(type) && all(query, "embed").contains("all");
                    sendMetadata(exchange, MEDIA_TYPE.get(type), pub, type + "/" + name, scope,
                            entityJson(pub, type, name, segment, false, embed));
                }
            } else if ("elements".equals(s.get(4)) && "view".equals(type) && s.size() == 5) {
                if (requireAccess(exchange, pub) != null) {
                    sendViewElements(exchange, pub, name, entity, segment, query);
                }
            } else if ("productIds".equals(s.get(4)) && "article".equals(type) && s.size() == 5) {
                if (requireAccess(exchange, pub) != null) {
                    ObjectNode json = MAPPER.createObjectNode();
                    json.set("productIds", entity.has("productIds") ? entity.get("productIds") : MAPPER.createArrayNode());
                    sendMetadata(exchange, PRODUCT_IDS, pub, type + "/" + name, "metadata", json);
                }
            } else if ("contents".equals(s.get(4))) {
                sendContent(exchange, pub, type, name, entity, rest(s, 5), path.endsWith("/"));
            } else {
                error(exchange, 404, "Not found");
            }
        } else {
            error(exchange, 404, "Not found");
        }
    }

    // Access --------------------------------------------------------------------------------------

    /**
     * Who asks: the fields of a valid edge auth token or signed access ticket of this publication;
     * otherwise a 401 answer is sent and null returned.
     */
    private Map<String, String> requireAccess(HttpExchange exchange, String pub) throws IOException {
        Map<String, String> access = null;
        String token = exchange.getRequestHeaders().getFirst("x-dps-edgeauth-token");
        if (token != null) {
            access = _signer.readToken(token, "edge");
        } else {
            String ticket = exchange.getRequestHeaders().getFirst("x-dps-access-ticket");
            if (ticket != null) {
                try {
                    ticket = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    ticket = null;
                }
            }
            access = _signer.readTicket(ticket, exchange.getRequestHeaders().getFirst("x-dps-access-signature"),
                    exchange.getRequestHeaders().getFirst("x-dps-access-signing-key-id"));
            if (access != null && !pub.equals(access.get("project"))) {
                access = null;
            }
        }
        if (access != null && token != null && !pub.equals(access.get("pub"))) {
            access = null;
        }
        if (access == null) {
            error(exchange, 401, "A valid access ticket or edge auth token is required");
        }
        return access;
    }

    /**
     * "contents" when the asker may read the article's files: a free article, an entitlement to one
     * of its product ids, a contents token for it, or a metered preview the device has left.
     */
    private String articleScope(Map<String, String> access, String pub, String name, JsonNode article) throws IOException {
        String state = article.path("accessState").asText("free").toLowerCase(Locale.US);
        if ("free".equals(state)) {
            return "contents";
        }
        if ("edge".equals(access.get("kind"))) {
            return ("article/" + name).equals(access.get("subject")) && "contents".equals(access.get("scope")) ? "contents" : "metadata";
        }
        if ("entitlement".equals(access.get("kind"))) {
            for (JsonNode productId : article.path("productIds")) {
                if (productId.asText().equals(access.get("productId"))) {
                    return "contents";
                }
            }
        }
        if ("metered".equals(state) && _entitlements.canPreview(pub, access.get("device"), name)) {
            return "contents";
        }
        return "metadata";
    }

    private static boolean isLocked(String type, JsonNode entity) {
        return "article".equals(type) && !"free".equalsIgnoreCase(entity.path("accessState").asText("free"));
    }

    /** Sends metadata with a fresh edge auth token for the subject, after checking the Accept header. */
    private void sendMetadata(HttpExchange exchange, String mediaType, String pub, String subject, String scope,
            JsonNode json) throws IOException {
        if (!accepts(exchange, mediaType)) {
            error(exchange, 406, "This resource is " + mediaType);
            return;
        }
        long expires = System.currentTimeMillis() + TOKEN_MILLIS;
        exchange.getResponseHeaders().set("x-dps-edgeauth-token",
                _signer.token(Signer.fields("kind", "edge", "pub", pub, "subject", subject, "scope", scope), TOKEN_MILLIS));
        exchange.getResponseHeaders().set("x-dps-edgeauth-expires-at", Long.toString(expires / 1000));
        exchange.getResponseHeaders().set("x-dps-edgeauth-scope", scope);
        sendJson(exchange, 200, mediaType, json);
    }

    private static boolean accepts(HttpExchange exchange, String mediaType) {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept == null) {
            return true;
        }
        String wanted = mediaType.split(";")[0].trim();
        for (String part : accept.split(",")) {
            String type = part.split(";")[0].trim().toLowerCase(Locale.US);
            if (type.equals("*/*") || type.equals(wanted) || (type.endsWith("/*") && wanted.startsWith(type.substring(0, type.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    // Documents -----------------------------------------------------------------------------------

    private ObjectNode publicationJson(String pub, String segment) throws IOException {
        ObjectNode data = _data.publication(pub);
        ObjectNode out = MAPPER.createObjectNode();
        out.put("entityType", "publication");
        out.put("entityId", "urn:" + pub);
        out.put("entityName", pub);
        File file = new File(_data.publicationDir(pub), "publication.json");
        File contents = _data.contentDir(pub, "contents", null);
        out.put("version", SampleData.version(file, contents));
        out.put("isShell", false);
        out.put("modified", SampleData.iso(Math.max(file.lastModified(), SampleData.lastModified(contents))));
        copyFields(data, out);
        ObjectNode links = out.putObject("links");
        link(links, "self", selfHref(pub, "publication", null, segment));
        link(links, "getEntity", "/publication/{publicationId}/{entityType}/{entityName}?deviceSegment={deviceSegment}");
        link(links, "getArticleProductIds", "/publication/{publicationId}/{entityType}/{entityName}/productIds");
        link(links, "search", "/publication/{publicationId}/search?query={query}&deviceSegment={deviceSegment}");
        if (data.has("logo")) {
            link(links, "logo", "/publication/" + pub + "/contents/" + data.get("logo").asText());
        }
        link(links, "registerDeviceForPushNotifications", _server.getBaseUrl() + StandInServer.PUSH_PATH);
        String top = data.path("topLevelContent").asText(null);
        if (top != null && _data.entity(pub, "view", top) != null) {
            link(links, "topLevelContentBrowsePage", versionedHref(pub, "view", top, segment))
                    .put("entityId", entityId(pub, "view", top)).put("entityName", top);
        }
        return out;
    }

    /**
     * An entity as the delivery service describes it: identity, the data file's fields and its links. A
     * nested entity (in a page of elements) is a shell; a view that is not nested carries its layout
     * and card templates, and with embed its first page of elements.
     */
    private ObjectNode entityJson(String pub, String type, String name, String segment, boolean nested, boolean embed)
            throws IOException {
        ObjectNode data = _data.entity(pub, type, name);
        if (data == null) {
            return null;
        }
        ObjectNode out = MAPPER.createObjectNode();
        out.put("entityType", ENTITY_TYPE.get(type));
        out.put("entityId", entityId(pub, type, name));
        out.put("entityName", name);
        out.put("version", _data.version(pub, type, name));
        if (!nested) {
            out.put("isShell", false);
        }
        File dir = _data.contentDir(pub, type, name);
        out.put("modified", SampleData.iso(Math.max(_data.entityFile(pub, type, name).lastModified(), SampleData.lastModified(dir))));
        copyFields(data, out);

        ObjectNode links = out.putObject("links");
        String self = selfHref(pub, type, name, segment);
        link(links, "self", versionedHref(pub, type, name, segment));
        link(links, "latestVersion", self);
        String contents = "/publication/" + pub + "/" + type + "/" + name + "/contents/";
        if (data.has("thumbnail")) {
            link(links, "thumbnail", contents + data.get("thumbnail").asText());
        }
        if ("article".equals(type) || "dynamicbanner".equals(type)) {
            if (new File(dir, "manifest.xml").isFile()) {
                link(links, "folio", contents + "manifest.xml");
            }
            link(links, "contentUrl", contents);
        } else if ("banner".equals(type) && data.has("webLink")) {
            link(links, "webLink", data.get("webLink").asText());
        } else if ("view".equals(type)) {
            String layout = data.path("layout").asText(null);
            link(links, "elements", elementsBase(pub, name, segment) + "page=1");
            link(links, "findElement", "/publication/{publicationId}/view/" + name
                    + "/elements?deviceSegment={deviceSegment}&findType={entityType}&findName={entityName}");
            if (layout != null && _data.entity(pub, "layout", layout) != null) {
                link(links, "layout", versionedHref(pub, "layout", layout, segment))
                        .put("entityId", entityId(pub, "layout", layout)).put("entityName", layout);
                if (!nested) {
                    // The app lays out the elements it reads with the collection's layout, so the layout
                    // comes with the view.
                    embedLayout(out, pub, layout, segment);
                }
                if (embed) {
                    out.set("elements", elementsPage(pub, viewElements(pub, data), 1, elementsBase(pub, name, segment), segment));
                }
            }
        } else if ("layout".equals(type)) {
            ArrayNode templates = out.putArray("cardTemplates");
            for (JsonNode template : data.path("cardTemplates")) {
                ObjectNode json = entityJson(pub, "cardtemplate", template.asText(), segment, false, false);
                if (json != null) {
                    templates.add(json);
                }
            }
        }
        return out;
    }

    private void embedLayout(ObjectNode out, String pub, String layout, String segment) throws IOException {
        ObjectNode layoutJson = entityJson(pub, "layout", layout, segment, false, false);
        if (layoutJson != null) {
            out.set("layout", layoutJson);
            out.set("cardTemplates", layoutJson.get("cardTemplates"));
        }
    }

    /** A view's elements that exist here: entries of {type, name, cardTemplate}. */
    private List<JsonNode> viewElements(String pub, JsonNode view) throws IOException {
        List<JsonNode> refs = new ArrayList<JsonNode>();
        for (JsonNode ref : view.path("elements")) {
            if (_data.entity(pub, ref.path("type").asText(), ref.path("name").asText()) != null) {
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * One page of elements; null when there is no such page. Each element is the shell of its entity
     * with its position as sort value and a link naming its card template.
     */
    private ObjectNode elementsPage(String pub, List<JsonNode> refs, int page, String base, String segment) throws IOException {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || (from >= refs.size() && page != 1)) {
            return null;
        }
        ObjectNode out = MAPPER.createObjectNode();
        out.put("totalNumberOfItems", refs.size());
        ArrayNode elements = out.putArray("elements");
        for (int i = from; i < Math.min(refs.size(), from + PAGE_SIZE); i++) {
            JsonNode ref = refs.get(i);
            ObjectNode element = entityJson(pub, ref.path("type").asText(), ref.path("name").asText(), segment, true, false);
            element.put("sortValue", String.format(Locale.US, "%04d", i));
            String template = ref.path("cardTemplate").asText();
            link((ObjectNode) element.get("links"), "cardTemplate", versionedHref(pub, "cardtemplate", template, segment))
                    .put("entityName", template);
            elements.add(element);
        }
        ObjectNode links = out.putObject("links");
        link(links, "self", base + "page=" + page);
        if (from + PAGE_SIZE < refs.size()) {
            link(links, "next", base + "page=" + (page + 1));
        }
        if (page > 1) {
            link(links, "prev", base + "page=" + (page - 1));
        }
        return out;
    }

    private void sendViewElements(HttpExchange exchange, String pub, String name, JsonNode view, String segment,
            Map<String, List<String>> query) throws IOException {
        List<JsonNode> refs = viewElements(pub, view);
        int page = parsePage(first(query, "page"));
        String findType = first(query, "findType");
        String findName = first(query, "findName");
        if (findType != null || findName != null) {
            page = 0;
            for (int i = 0; i < refs.size(); i++) {
                if (refs.get(i).path("type").asText().equals(findType) && refs.get(i).path("name").asText().equals(findName)) {
                    page = i / PAGE_SIZE + 1;
                    break;
                }
            }
        }
        ObjectNode json = page < 1 ? null : elementsPage(pub, refs, page, elementsBase(pub, name, segment), segment);
        if (json == null) {
            error(exchange, 404, "No such page of " + name);
        } else {
            sendMetadata(exchange, VIEW_ELEMENTS, pub, "view/" + name, "contents", json);
        }
    }

    // Search --------------------------------------------------------------------------------------

    /**
     * The articles whose data or text holds every word of the query (any case), as a view with its
     * first page of results embedded, or as a later page of results.
     */
    private void sendSearch(HttpExchange exchange, String pub, String segment, String query, boolean isView,
            String pageParameter) throws IOException {
        if (query == null || query.trim().isEmpty()) {
            error(exchange, 400, "A query is required");
            return;
        }
        ObjectNode data = _data.publication(pub);
        String template = data.path("searchCardTemplate").asText();
        List<JsonNode> hits = new ArrayList<JsonNode>();
        for (String name : _data.entityNames(pub, "article")) {
            ObjectNode article = _data.entity(pub, "article", name);
            if (matches(searchText(pub, name, article), query)) {
                hits.add(MAPPER.createObjectNode().put("type", "article").put("name", name).put("cardTemplate", template));
            }
        }
        String base = "/publication/" + pub + "/search/elements?query=" + encode(query) + "&"
                + (segment != null ? "deviceSegment=" + encode(segment) + "&" : "");
        int page = isView ? 1 : parsePage(pageParameter);
        ObjectNode elements = elementsPage(pub, hits, page, base, segment);
        if (elements == null) {
            error(exchange, 404, "No such page of results");
        } else if (!isView) {
            sendMetadata(exchange, SEARCH_ELEMENTS, pub, "search", "contents", elements);
        } else {
            ObjectNode out = MAPPER.createObjectNode();
            out.put("entityType", "view");
            out.put("entityId", "urn:" + pub + ":search:" + query);
            out.put("entityName", "search");
            out.put("title", query);
            out.put("isShell", false);
            out.set("elements", elements);
            embedLayout(out, pub, data.path("searchLayout").asText(), segment);
            ObjectNode links = out.putObject("links");
            link(links, "self", exchange.getRequestURI().getRawPath().substring(_context.length()) + "?"
                    + exchange.getRequestURI().getRawQuery());
            sendMetadata(exchange, SEARCH, pub, "search", "contents", out);
        }
    }

    private String searchText(String pub, String name, JsonNode article) throws IOException {
        StringBuilder text = new StringBuilder();
        collectText(article, text);
        File dir = _data.contentDir(pub, "article", name);
        for (String path : SampleData.listFiles(dir)) {
            if (path.endsWith(".html") || path.endsWith(".xml")) {
                text.append(' ').append(SampleData.text(new File(dir, path)).replaceAll("<[^>]*>", " "));
            }
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static void collectText(JsonNode node, StringBuilder text) {
        if (node.isTextual()) {
            text.append(' ').append(node.asText());
        }
        for (JsonNode child : node) {
            collectText(child, text);
        }
    }

    private static boolean matches(String text, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    // Files ---------------------------------------------------------------------------------------

    private void sendContent(HttpExchange exchange, String pub, String type, String name, JsonNode entity, String path,
            boolean isFolder) throws IOException {
        File dir = _data.contentDir(pub, type, name);
        if (isLocked(type, entity) && !path.equals(entity.path("thumbnail").asText())) {
            Map<String, String> token = _signer.readToken(exchange.getRequestHeaders().getFirst("x-dps-edgeauth-token"), "edge");
            if (token == null || !pub.equals(token.get("pub")) || !(type + "/" + name).equals(token.get("subject"))
                    || !"contents".equals(token.get("scope"))) {
                error(exchange, 403, "This article needs an entitlement");
                return;
            }
        }
        if (isFolder || path.isEmpty()) {
            if (!dir.isDirectory()) {
                error(exchange, 404, "No contents");
            } else {
                sendJson(exchange, 200, "application/json", manifestJson(pub, dir, entity, ""));
            }
        } else if ("manifest.xml".equals(path) && new File(dir, path).isFile()) {
            sendText(exchange, 200, "application/xml", manifestXml(dir));
        } else {
            sendFile(exchange, SampleData.fileIn(dir, path));
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            error(exchange, 404, "No such file");
        } else {
            send(exchange, 200, SampleData.mimeType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** The folder's manifest.xml with the list of its files (href, type, length, md5) filled in. */
    private static String manifestXml(File dir) throws IOException {
        String xml = SampleData.text(new File(dir, "manifest.xml"))
                .replaceAll("(?s)\\s*<resources\\s*/>|\\s*<resources>.*?</resources>", "");
        StringBuilder resources = new StringBuilder("  <resources>\n");
        for (String path : SampleData.listFiles(dir)) {
            if (!path.equals("manifest.xml")) {
                File file = new File(dir, path);
                resources.append(String.format(Locale.US, "    <resource href=\"%s\" type=\"%s\" length=\"%d\" md5=\"%s\"/>\n",
                        path.replace("&", "&amp;").replace("\"", "&quot;"), SampleData.mimeType(path), file.length(),
                        SampleData.md5Hex(file)));
            }
        }
        resources.append("  </resources>\n");
        int end = xml.lastIndexOf("</manifest>");
        return xml.substring(0, end) + resources + xml.substring(end);
    }

    /**
     * A folder's manifest.json: its files (hrefs prefixed with prefix) and, for an entity naming shared
     * resources, a symbolic link to each.
     */
    private ObjectNode manifestJson(String pub, File dir, JsonNode entity, String prefix) throws IOException {
        ObjectNode out = MAPPER.createObjectNode();
        out.put("version", "3.0.0");
        out.put("targetViewer", "30.0.0");
        out.put("dateModified", SampleData.iso(SampleData.lastModified(dir)));
        ArrayNode resources = out.putObject("_links").putArray("resources");
        for (String path : SampleData.listFiles(dir)) {
            if (path.equals("manifest.xml")) {
                continue;
            }
            File file = new File(dir, path);
            resources.addObject().put("href", prefix + path).put("type", SampleData.mimeType(path))
                    .put("length", file.length()).put("md5", SampleData.md5Hex(file));
        }
        if (entity != null) {
            for (JsonNode shared : entity.path("sharedResources")) {
                File sharedDir = _data.contentDir(pub, "sharedresource", shared.asText());
                if (SampleData.isName(shared.asText()) && sharedDir.isDirectory()) {
                    resources.addObject().put("href", "/publication/" + pub + "/sharedresource/" + shared.asText())
                            .put("type", SYMBOLIC_LINK);
                }
            }
        }
        return out;
    }

    /**
     * A shared resource: its link names its newest version ("latest"), which answers with that version's
     * manifest (Last-Modified, and a Link header to the versioned folder) or 304 when not modified since
     * If-Modified-Since. An older version's folder is gone (404).
     */
    private void sendSharedResource(HttpExchange exchange, String pub, List<String> s) throws IOException {
        String name = s.get(3);
        File dir = _data.contentDir(pub, "sharedresource", name);
        if (!SampleData.isName(name) || !dir.isDirectory()) {
            error(exchange, 404, "No shared resource named " + name);
            return;
        }
        String base = "/publication/" + pub + "/sharedresource/" + name;
        String version = SampleData.version(null, dir);
        if (s.size() == 4) {
            ObjectNode link = MAPPER.createObjectNode().put("href", base).put("latest", base + "/latest");
            sendJson(exchange, 200, SYMBOLIC_LINK, link);
        } else if (s.size() == 5 && "latest".equals(s.get(4))) {
            long modified = SampleData.lastModified(dir) / 1000 * 1000;
            String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC));
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && parseHttpDate(since) >= modified) {
                send(exchange, 304, null, null);
                return;
            }
            String folder = base + "/" + version + "/contents/";
            exchange.getResponseHeaders().set("Link", "<" + folder + "manifest.json>; rel=\"manifest\"");
            sendJson(exchange, 200, "application/json", manifestJson(pub, dir, null, folder));
        } else if (s.size() >= 6 && version.equals(s.get(4)) && "contents".equals(s.get(5))) {
            String path = rest(s, 6);
            if (path.isEmpty() || "manifest.json".equals(path)) {
                sendJson(exchange, 200, "application/json", manifestJson(pub, dir, null, base + "/" + version + "/contents/"));
            } else {
                sendFile(exchange, SampleData.fileIn(dir, path));
            }
        } else {
            error(exchange, 404, "No such version of " + name);
        }
    }

    /** Preflight's logo lookup: a redirect to the logo file with a token in its query. */
    private void sendLogoRedirect(HttpExchange exchange, String pub) throws IOException {
        JsonNode logo = _data.publication(pub).get("logo");
        if (logo == null) {
            error(exchange, 404, "The publication has no logo");
            return;
        }
        String token = _signer.token(Signer.fields("kind", "edge", "pub", pub, "subject", "publication", "scope", "contents"), TOKEN_MILLIS);
        exchange.getResponseHeaders().set("Location", _server.getBaseUrl() + _context + "/publication/" + pub
                + "/contents/" + logo.asText() + "?edgeAuthToken=" + encode(token));
        send(exchange, 302, null, null);
    }

    // Helpers -------------------------------------------------------------------------------------

    private void copyFields(JsonNode data, ObjectNode out) {
        for (Map.Entry<String, JsonNode> field : data.properties()) {
            if (!SERVER_FIELDS.contains(field.getKey())) {
                out.set(field.getKey(), field.getValue());
            }
        }
    }

    private static ObjectNode link(ObjectNode links, String name, String href) {
        return links.putObject(name).put("href", href);
    }

    static String entityId(String pub, String type, String name) {
        return "urn:" + pub + ":" + type + ":" + name;
    }

    /** The href of an entity's current version: ";version=" after its name (its latestVersion link has none). */
    private String versionedHref(String pub, String type, String name, String segment) throws IOException {
        String href = selfHref(pub, type, name, segment);
        int query = href.indexOf('?') < 0 ? href.length() : href.indexOf('?');
        return href.substring(0, query) + ";version=" + _data.version(pub, type, name) + href.substring(query);
    }

    /** The same href the app builds from the publication's getEntity link (for a view, with embed=all). */
    static String selfHref(String pub, String type, String name, String segment) {
        String href = "/publication/" + pub + ("publication".equals(type) ? "" : "/" + type + "/" + name);
        href = segment == null ? href : href + "?deviceSegment=" + encode(segment);
        return "view".equals(type) ? href + (segment == null ? "?" : "&") + "embed=all" : href;
    }

    private static String elementsBase(String pub, String name, String segment) {
        return "/publication/" + pub + "/view/" + name + "/elements?" + (segment != null ? "deviceSegment=" + encode(segment) + "&" : "");
    }

    private static int parsePage(String page) {
        try {
            return page == null ? 1 : Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseHttpDate(String date) {
        try {
            return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static String rest(List<String> segments, int from) {
        return from >= segments.size() ? "" : String.join("/", segments.subList(from, segments.size()));
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
