// Part of the stand-in for the app's servers (see StandInServer): the request and response plumbing
// shared by the stand-in services. A handler answers one service's paths below its context; an
// exception becomes a 500 answer.
package nz.co.synenex.fomo.nelsonmarlb.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class ServiceHandler implements HttpHandler {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final String _context;

    ServiceHandler(String context) {
        _context = context;
    }

    /**
     * Answers the request; path is the decoded path below the handler's context ("" or "/...").
     */
    abstract void serve(HttpExchange exchange, String path) throws Exception;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        try {
            String fullPath = exchange.getRequestURI().getPath();
            if (!fullPath.equals(_context) && !fullPath.startsWith(_context.endsWith("/") ? _context : _context + "/")) {
                error(exchange, 404, "Not found");
            } else {
                serve(exchange, fullPath.substring(_context.endsWith("/") ? _context.length() - 1 : _context.length()));
            }
        } catch (Exception e) {
            System.err.println("Stand-in server failed on " + exchange.getRequestURI() + ": " + e);
            try {
                error(exchange, 500, "Server error: " + e.getMessage());
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            exchange.close();
        }
    }

    // Requests ------------------------------------------------------------------------------------

    static Map<String, List<String>> query(HttpExchange exchange) {
        return decodePairs(exchange.getRequestURI().getRawQuery());
    }

    static String first(Map<String, List<String>> values, String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    static List<String> all(Map<String, List<String>> values, String name) {
        List<String> list = values.get(name);
        return list == null ? Collections.<String>emptyList() : list;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Pairs of an URL query or a form body ("a=1&b=2"). */
    static Map<String, List<String>> decodePairs(String text) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(name, list);
                }
                list.add(value);
            }
        }
        return values;
    }

    static boolean isMethod(HttpExchange exchange, String... methods) {
        for (String method : methods) {
            if (method.equals(exchange.getRequestMethod())) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    // Responses -----------------------------------------------------------------------------------

    /** Sends the answer; a HEAD request gets the headers only. */
    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || code == 204 || code == 304;
        if (code >= 400 || Boolean.getBoolean("standin.server.log")) {
            System.out.println("Stand-in server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        }
        exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void sendJson(HttpExchange exchange, int code, String contentType, JsonNode json) throws IOException {
        send(exchange, code, contentType, MAPPER.writeValueAsBytes(json));
    }

    static void sendText(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        send(exchange, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange exchange, int code, String message) throws IOException {
        sendJson(exchange, code, "application/json", MAPPER.createObjectNode().put("error", message));
    }
}
