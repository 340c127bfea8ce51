// Stand-in for every server the app talks to (none can be had here), in one small HTTP server on
// loopback (the JDK's com.sun.net.httpserver), answering from the files of its data folder
// (stubs/server-data, see its README.txt):
//   /configuration/1?role=viewer   configuration service: the endpoints below, all on this server
//   /edge, /preview                delivery service, published and preview (DeliveryHandler)
//   /entitlement                   entitlement service (EntitlementHandler)
//   /amas                          sign-in services (AuthHandler)
//   /push/devices                  push registration service (POST form; x-tenant-id names the project)
//   /logging/logClientEvent        client event logging service (GET; accountId names the project)
//   /privacy                       the privacy policy page
//   /articles.json, /{article}/    development (PhoneGap) server: the free HTML articles, served as files
// Start it on its own with main([port [dataFolder]]); tests call ensureStarted().
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA_FOLDER = "stubs/server-data";

    static final String PUSH_PATH = "/push/devices";
    static final String AUTH_PATH = "/amas";
    /** The sign-in integrators, below the auth endpoint. */
    static final String INTEGRATOR_PATH = "/integrator";
    /** The web sign-in integrator's page, below the integrator path. */
    static final String WEB_SIGN_IN_PATH = "/webSignIn";

    private static StandInServer _shared;

    private final int _port;
    private final SampleData _data;
    private HttpServer _server;
    private ExecutorService _executor;
    /** Push registrations by device token. */
    private final Map<String, Map<String, String>> _pushDevices = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Client events received by the logging service, oldest first. */
    private final List<Map<String, String>> _clientEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * @param port the loopback port, 0 for any free one
     * @param dataFolder the folder holding users.json, signing-key.txt and the publications
     */
    public StandInServer(int port, File dataFolder) {
        _port = port;
        _data = new SampleData(dataFolder);
    }

    /**
     * Starts the default server (port 8765, data from stubs/server-data) once per process; when a
     * stand-in server already answers on that port (started by another class loader or process),
     * that one is used.
     */
    public static synchronized StandInServer ensureStarted() throws IOException {
        if (_shared == null) {
            StandInServer server = new StandInServer(DEFAULT_PORT, new File(DEFAULT_DATA_FOLDER));
            try {
                server.start();
            } catch (BindException e) {
                if (!isServing(DEFAULT_PORT)) {
                    throw e;
                }
            }
            _shared = server;
        }
        return _shared;
    }

    private static boolean isServing(int port) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/configuration/1?role=viewer").openConnection();
            try {
                return connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FOLDER);
        StandInServer server = new StandInServer(port, data);
        server.start();
        System.out.println("Stand-in server on " + server.getBaseUrl() + ", data from " + data.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    public synchronized void start() throws IOException {
        if (!new File(_data.getRoot(), "users.json").isFile()) {
            throw new IOException("No stand-in server data in " + _data.getRoot().getAbsolutePath());
        }
        Signer signer = new Signer(_data.signingKey());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        EntitlementHandler entitlements = new EntitlementHandler(this, _data, signer, "/entitlement");
        server.createContext("/configuration", new ConfigurationHandler());
        server.createContext("/edge", new DeliveryHandler(this, _data, signer, entitlements, "/edge"));
        server.createContext("/preview", new DeliveryHandler(this, _data, signer, entitlements, "/preview"));
        server.createContext("/entitlement", entitlements);
        server.createContext(AUTH_PATH, new AuthHandler(_data, signer, entitlements, AUTH_PATH));
        server.createContext(PUSH_PATH, new PushHandler());
        server.createContext("/logging", new LoggingHandler());
        server.createContext("/", new RootHandler());
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(_executor);
        server.start();
        _server = server;
    }

    public synchronized void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    /** http://localhost:port, by host name as the app's settings name it. */
    public String getBaseUrl() {
        return "http://localhost:" + (_server != null ? _server.getAddress().getPort() : _port);
    }

    public List<Map<String, String>> getClientEvents() {
        synchronized (_clientEvents) {
            return new ArrayList<Map<String, String>>(_clientEvents);
        }
    }

    public Map<String, Map<String, String>> getPushDevices() {
        synchronized (_pushDevices) {
            return new LinkedHashMap<String, Map<String, String>>(_pushDevices);
        }
    }

    /** The configuration service: version 1 of the viewer role's endpoints. */
    private final class ConfigurationHandler extends ServiceHandler {
        ConfigurationHandler() {
            super("/configuration");
        }

        @Override
        void serve(HttpExchange exchange, String path) throws IOException {
            if (!"/1".equals(path) || !isMethod(exchange, "GET")) {
                error(exchange, 404, "Not found");
            } else if (!"viewer".equals(first(query(exchange), "role"))) {
                error(exchange, 400, "Unknown role");
            } else {
                String base = getBaseUrl();
                sendText(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n  <endpoints>\n"
                        + "    <edge>" + base + "/edge</edge>\n"
                        + "    <preview_edge>" + base + "/preview</preview_edge>\n"
                        + "    <entitlement>" + base + "/entitlement</entitlement>\n"
                        + "    <amas>" + base + AUTH_PATH + "</amas>\n"
                        + "    <logging>" + base + "/logging</logging>\n"
                        + "  </endpoints>\n</result>\n");
            }
        }
    }

    /** Keeps a device registration for a project's push notifications. */
    private final class PushHandler extends ServiceHandler {
        PushHandler() {
            super(PUSH_PATH);
        }

        @Override
        void serve(HttpExchange exchange, String path) throws IOException {
            if (!path.isEmpty() || !isMethod(exchange, "POST")) {
                error(exchange, 404, "Not found");
                return;
            }
            Map<String, List<String>> form = decodePairs(body(exchange));
            String project = exchange.getRequestHeaders().getFirst("x-tenant-id");
            String token = first(form, "deviceToken");
            if (_data.publicationDir(project) == null) {
                error(exchange, 404, "Unknown tenant");
            } else if (token == null || token.isEmpty() || first(form, "deviceSegment") == null) {
                error(exchange, 400, "deviceToken and deviceSegment are required");
            } else {
                Map<String, String> device = new LinkedHashMap<String, String>();
                device.put("project", project);
                for (Map.Entry<String, List<String>> field : form.entrySet()) {
                    device.put(field.getKey(), field.getValue().get(0));
                }
                _pushDevices.put(token, device);
                sendJson(exchange, 201, "application/json", MAPPER.createObjectNode().put("deviceToken", token));
            }
        }
    }

    /** Keeps the client events a project's apps report. */
    private final class LoggingHandler extends ServiceHandler {
        LoggingHandler() {
            super("/logging");
        }

        @Override
        void serve(HttpExchange exchange, String path) throws IOException {
            if (!"/logClientEvent".equals(path) || !isMethod(exchange, "GET")) {
                error(exchange, 404, "Not found");
                return;
            }
            Map<String, List<String>> query = query(exchange);
            String clientId = first(query, "clientId");
            if (_data.publicationDir(first(query, "accountId")) == null || clientId == null || clientId.isEmpty()) {
                error(exchange, 400, "clientId and a known accountId are required");
                return;
            }
            Map<String, String> event = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> field : query.entrySet()) {
                event.put(field.getKey(), field.getValue().get(0));
            }
            _clientEvents.add(event);
            System.out.println("Stand-in logging service: " + event);
            send(exchange, 204, null, null);
        }
    }

    /**
     * The privacy page, and the development (PhoneGap) server: /articles.json lists the free HTML
     * articles of every publication, /{article}/... serves an article's files (its index page for the
     * folder itself).
     */
    private final class RootHandler extends ServiceHandler {
        RootHandler() {
            super("/");
        }

        @Override
        void serve(HttpExchange exchange, String path) throws IOException {
            if (!isMethod(exchange, "GET", "HEAD")) {
                error(exchange, 405, "Method not allowed");
            } else if ("/privacy".equals(path)) {
                send(exchange, 200, "text/html", Files.readAllBytes(new File(_data.getRoot(), "privacy.html").toPath()));
            } else if ("/articles.json".equals(path)) {
                ArrayNode articles = MAPPER.createArrayNode();
                for (String[] article : developmentArticles()) {
                    JsonNode data = _data.entity(article[0], "article", article[1]);
                    ObjectNode entry = articles.addObject();
                    entry.put("id", DeliveryHandler.entityId(article[0], "article", article[1]));
                    entry.put("type", "article");
                    ObjectNode metadata = entry.putObject("metadata");
                    metadata.put("entityName", article[1]);
                    for (String field : new String[] { "title", "shortTitle", "abstract", "shortAbstract", "author", "department",
                            "category", "accessState", "socialShareUrl" }) {
                        if (data.has(field)) {
                            metadata.put(field, data.get(field).asText());
                        }
                    }
                    if (data.has("keywords")) {
                        metadata.set("keywords", data.get("keywords"));
                    }
                }
                sendJson(exchange, 200, "application/json", articles);
            } else {
                String[] parts = path.substring(1).split("/", 2);
                for (String[] article : developmentArticles()) {
                    if (article[1].equals(parts[0])) {
                        File dir = _data.contentDir(article[0], "article", article[1]);
                        String file = parts.length < 2 || parts[1].isEmpty() ? "index.html" : parts[1];
                        File found = SampleData.fileIn(dir, file);
                        if (found != null) {
                            send(exchange, 200, SampleData.mimeType(found.getName()), Files.readAllBytes(found.toPath()));
                            return;
                        }
                    }
                }
                error(exchange, 404, "Not found");
            }
        }

        /** {publication, article} of every free article whose manifest names an HTML index. */
        private List<String[]> developmentArticles() throws IOException {
            List<String[]> articles = new ArrayList<String[]>();
            File[] publications = _data.getRoot().listFiles();
            if (publications != null) {
                for (File publication : publications) {
                    String pub = publication.getName();
                    for (String name : _data.entityNames(pub, "article")) {
                        JsonNode data = _data.entity(pub, "article", name);
                        File manifest = new File(_data.contentDir(pub, "article", name), "manifest.xml");
                        if ("free".equalsIgnoreCase(data.path("accessState").asText("free")) && manifest.isFile() && SampleData.text(manifest).contains("type=\"text/html\"")) {
                            articles.add(new String[] { pub, name });
                        }
                    }
                }
            }
            return articles;
        }
    }
}
