package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds delivery service requests and hrefs. Hrefs come from the URI templates (RFC 6570 style,
 * e.g. "/publication/{publicationId}/article/{entityName}{?q}") that the publication and
 * collections carry as links.
 */
@Singleton
public class HttpUtils {

    /**
     * Used when the publication has no "getEntity" link yet, e.g. while it is still a shell.
     */
    static final String DEFAULT_GET_ENTITY_TEMPLATE = "/publication/{publicationId}/{entityType}/{entityName}?deviceSegment={deviceSegment}";

    /**
     * Asks for a view with its elements embedded in the same response.
     */
    static final String EMBED_ALL_PARAM = "embed=all";

    /**
     * These characters from RFC 3986 always pass through unencoded. The reserved ones also pass
     * only for "+" and "#" expressions.
     */
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=";

    private final OkHttpClient _httpClient;
    /**
     * A provider, because SettingsService itself needs this class when it is built.
     */
    private final Provider<SettingsService> _settingsService;
    /**
     * Volatile, so requests built on other threads see the latest preview flag.
     */
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils(OkHttpClient httpClient, Provider<SettingsService> settingsService) {
        _httpClient = httpClient;
        _settingsService = settingsService;
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * In preview, content may change at any time, so requests always go to the network.
     */
    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    public Request.Builder createRequestBuilder() {
        final Request.Builder builder = new Request.Builder();
        if (_isPreview) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder;
    }

    /**
     * Asks for the given versioned media type.
     */
    public void addMimeType(Request.Builder builder, String mimeType) {
        builder.header("Accept", mimeType);
    }

    public void setHeaders(Request.Builder builder, List<NameValuePair> headers) {
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.header(header.getName(), header.getValue());
            }
        }
    }

    /**
     * URL-encoded query text without the leading "?", e.g. "role=viewer&q=a%20b". A null value is
     * sent as an empty one.
     */
    public String encodeUrlParameters(List<NameValuePair> params) {
        final StringBuilder sb = new StringBuilder();
        for (NameValuePair param : params) {
            // The separator goes only between pairs, so an empty list gives "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as "+"; formEncode turns that into "%20".
            sb.append(formEncode(param.getName())).append('=').append(formEncode(param.getValue()));
        }
        return sb.toString();
    }

    /**
     * The server time of the response's Date header in milliseconds, or 0 without a valid one.
     */
    public long getMillisecondsFromDateHeader(Response response) {
        final Date date = response.headers().getDate("Date");
        return date == null ? 0 : date.getTime();
    }

    /**
     * True when the response's media type and subtype are the expected ones, and each parameter of
     * the expected type (such as version) has the same value in the response when the response
     * states it.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        final String contentType = response.header("Content-Type");
        // A missing header, or no expected type, counts as invalid.
        if (contentType == null || mimeType == null) {
            return false;
        }
        final Map<String, String> actual = parseMediaType(contentType);
        final Map<String, String> expected = parseMediaType(mimeType);
        // The "" key is always present, because parseMediaType puts it for every input.
        if (!expected.get("").equals(actual.get(""))) {
            return false;
        }
        for (Map.Entry<String, String> parameter : expected.entrySet()) {
            final String actualValue = actual.get(parameter.getKey());
            // A parameter the response leaves out is accepted; only a different value fails.
            // Expecting "application/json;version=2" accepts "application/json" but rejects
            // "application/json;version=3".
            if (actualValue != null && !actualValue.equals(parameter.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The href of an entity of the current publication, from the publication's "getEntity" link.
     * Views also get the embed-all parameter.
     */
    public String createGetEntityHref(EntityType type, String entityName, String deviceSegment) {
        final Publication publication = getCurrentPublication();
        String template = publication != null ? publication.getGetEntityHref() : null;
        if (template == null) {
            template = DEFAULT_GET_ENTITY_TEMPLATE;
        }

        final Map<String, String> vars = createEntityVars(type, entityName);
        // The segment comes from the caller here, not from the settings.
        vars.put("deviceSegment", deviceSegment);
        String href = expandTemplates(template, vars);
        if (type == EntityType.VIEW) {
            href = includeEmbedAllParam(href);
        }
        return href;
    }

    /**
     * The href that asks the collection for the page of elements holding the given entity, from
     * the collection's "findElement" link; null when the collection has none.
     */
    public String createFindElementHref(Collection collection, EntityType type, String entityName) {
        final String template = collection.getFindElementHref();
        if (template == null) {
            return null;
        }
        final Map<String, String> vars = createEntityVars(type, entityName);
        // The segment comes from the current settings, unlike createGetEntityHref.
        vars.put("deviceSegment", _settingsService.get().getSegmentName());
        return expandTemplates(template, vars);
    }

    /**
     * From the publication's "getArticleProductIds" link; null when the publication has none.
     */
    public String createGetArticleProductIdsHref(String articleName) {
        final Publication publication = getCurrentPublication();
        final String template = publication != null ? publication.getGetArticleProductIdsHref() : null;
        if (template == null) {
            return null;
        }
        // No deviceSegment variable is set, so a {deviceSegment} expression in this template
        // expands to nothing.
        return expandTemplates(template, createEntityVars(EntityType.ARTICLE, articleName));
    }

    /**
     * From the publication's "search" link, with the keyword as {query}; null when the publication
     * has no search link.
     */
    public String createSearchHref(String keyword) {
        final Publication publication = getCurrentPublication();
        final String template = publication != null ? publication.getSearchHref() : null;
        if (template == null) {
            return null;
        }
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("publicationId", _settingsService.get().getProjectId());
        vars.put("deviceSegment", _settingsService.get().getSegmentName());
        // A null keyword leaves out the whole query expression, e.g. "{?query}" adds no "?".
        vars.put("query", keyword);
        return expandTemplates(template, vars);
    }

    public String includeEmbedAllParam(String href) {
        // A null href, or one that already has the parameter, is returned unchanged.
        if (href == null || href.contains(EMBED_ALL_PARAM)) {
            return href;
        }
        // "/a" becomes "/a?embed=all" and "/a?x=1" becomes "/a?x=1&embed=all".
        return href + (href.contains("?") ? "&" : "?") + EMBED_ALL_PARAM;
    }

    /**
     * Expands a URI template with the given variables: {var} (percent-encoded), {+var} and {#var}
     * (reserved characters kept), {/var}, {.var}, {;var}, {?var,...} and {&var,...}, as in RFC 6570
     * level 3. Variables that are missing or null are left out.
     */
    public String expandTemplates(String template, Map<String, String> vars) {
        if (template == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            final int open = template.indexOf('{', index);
            // With an unclosed "{", the rest of the template is copied literally.
            final int close = open < 0 ? -1 : template.indexOf('}', open);
            if (open < 0 || close < 0) {
                result.append(template.substring(index));
                break;
            }
            result.append(template, index, open);
            // Example: "/p/{publicationId}{?q}" with publicationId "x" and q "a b" gives
            // "/p/x?q=a%20b".
            result.append(expandExpression(template.substring(open + 1, close), vars));
            index = close + 1;
        }
        return result.toString();
    }

    private String expandExpression(String expression, Map<String, String> vars) {
        // "{}" expands to nothing.
        if (expression.isEmpty()) {
            return "";
        }
        char operator = expression.charAt(0);
        String names = expression;
        // Any other first character belongs to the variable name and gets simple, fully encoded
        // expansion.
        if ("+#./;?&".indexOf(operator) >= 0) {
            names = expression.substring(1);
        } else {
            operator = 0;
        }

        final String first;
        final String separator;
        final boolean named;
        final boolean allowReserved = operator == '+' || operator == '#';
        switch (operator) {
            case '#': first = "#"; separator = ","; named = false; break;
            case '.': first = "."; separator = "."; named = false; break;
            case '/': first = "/"; separator = "/"; named = false; break;
            case ';': first = ";"; separator = ";"; named = true; break;
            case '?': first = "?"; separator = "&"; named = true; break;
            case '&': first = "&"; separator = "&"; named = true; break;
            default: first = ""; separator = ","; named = false; break;
        }

        final StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String name : names.split(",")) {
            name = name.trim();
            final String value = vars.get(name);
            if (value == null) {
                continue;
            }
            // The operator prefix is written only before the first defined variable, so an
            // expression whose variables are all missing adds nothing at all.
            sb.append(isFirst ? first : separator);
            isFirst = false;
            if (named) {
                sb.append(name);
                // For ";", an empty value gives just ";name". For "?" and "&" it gives "name=",
                // e.g. "?x=".
                if (!value.isEmpty() || operator != ';') {
                    sb.append('=');
                }
            }
            sb.append(percentEncode(value, allowReserved));
        }
        return sb.toString();
    }

    private Map<String, String> createEntityVars(EntityType type, String entityName) {
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("publicationId", _settingsService.get().getProjectId());
        // Locale.US keeps the lower-casing the same in every device locale.
        vars.put("entityType", type.toEdsIdString().toLowerCase(Locale.US));
        vars.put("entityName", entityName);
        return vars;
    }

    private Publication getCurrentPublication() {
        final UnversionedReference<Publication> reference = MainApplication.getPublication();
        return reference != null ? reference.getCurrent() : null;
    }

    private static String percentEncode(String value, boolean allowReserved) {
        final StringBuilder sb = new StringBuilder();
        final byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives the unsigned byte value. A multi-byte character is encoded byte by
            // byte, e.g. "é" becomes "%C3%A9".
            final int b = bytes[i] & 0xff;
            final char c = (char) b;
            // The b < 0x80 test keeps a byte such as 0xC3 from being matched as a plain character.
            if (b < 0x80 && (UNRESERVED.indexOf(c) >= 0 || (allowReserved && RESERVED.indexOf(c) >= 0))) {
                sb.append(c);
            } else if (allowReserved && c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                // An existing percent-encoded triplet is kept as it is.
                sb.append(c);
            } else {
                // Always two upper-case hex digits, e.g. a space becomes "%20".
                sb.append('%').append(String.format(Locale.US, "%02X", b));
            }
        }
        return sb.toString();
    }

    private static boolean isHex(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }

    private static String formEncode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "type/subtype" lower-cased under the key "", and each parameter under its lower-cased name,
     * with quotes removed from the value.
     */
    private static Map<String, String> parseMediaType(String mediaType) {
        final Map<String, String> parts = new HashMap<String, String>();
        final String[] tokens = mediaType.split(";");
        // split always returns at least one token, so tokens[0] exists even for "".
        parts.put("", tokens[0].trim().toLowerCase(Locale.US));
        for (int i = 1; i < tokens.length; i++) {
            final int equals = tokens[i].indexOf('=');
            // Tokens without "=", or with an empty name, are skipped.
            if (equals > 0) {
                String value = tokens[i].substring(equals + 1).trim();
                // Surrounding quotes are removed, so version="2" matches version=2.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                parts.put(tokens[i].substring(0, equals).trim().toLowerCase(Locale.US), value);
            }
        }
        return parts;
    }
}
