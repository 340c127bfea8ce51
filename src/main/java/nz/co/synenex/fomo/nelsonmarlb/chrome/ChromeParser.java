/*
 * Turns a theme manifest JSON stream into a ChromeThemeDescriptor using Jackson's tree model.
 * parseThemeFile reads the root and passes each section to a helper: styles become named
 * ChromeStyleDescriptors, views become maps from view type to style name, and hudVisibility and
 * pinchZoom keep their string values. Lookups use path(), which gives a MissingNode instead of
 * null for absent keys, so a missing or wrongly typed value becomes null instead of an error. Only
 * unreadable or invalid JSON fails, through IOException.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

@Singleton
public class ChromeParser {
    /**
     * One mapper per parser instance; since ChromeParser is a singleton, it is reused across
     * parses.
     */
    private ObjectMapper _objectMapper;

    @Inject
    public ChromeParser() {
        _objectMapper = new ObjectMapper();
    }

    /**
     * Matches "#" followed by exactly 3 or 6 hex digits, so alpha channels and color names are
     * rejected.
     */
    private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    /**
     * Throws IOException when the stream cannot be read or is not valid JSON. Absent top-level
     * keys leave their fields null, because textValue() on a MissingNode or non-text node is null.
     */
    public ChromeThemeDescriptor parseThemeFile(InputStream stream) throws IOException {
        ChromeThemeDescriptor result = new ChromeThemeDescriptor();

        JsonNode rootNode = _objectMapper.readTree(stream);
        result.name = rootNode.path("name").textValue();

        JsonNode styleNode = rootNode.path("styles");
        // When "styles" is absent, result.styles stays null, which ChromeCustomization treats as
        // having no custom styles.
        if (styleNode != null && !(styleNode instanceof MissingNode)) {
            result.styles = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> iter = styleNode.fields(); iter.hasNext(); ) {
                Map.Entry<String, JsonNode> field = iter.next();
                // Keyed by the style name, e.g. "styles": {"nav": {...}} gives styles["nav"].
                ChromeStyleDescriptor chromeStyleDescriptor = parseChromeStyleDescriptor(field.getValue());
                if (chromeStyleDescriptor != null) {
                    result.styles.put(field.getKey(), chromeStyleDescriptor);
                }
            }
        }

        JsonNode viewsNode = rootNode.path("views");
        if (viewsNode != null && !(viewsNode instanceof MissingNode)) {
            result.views = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> iter = viewsNode.fields(); iter.hasNext(); ) {
                Map.Entry<String, JsonNode> field = iter.next();
                // Each views entry, such as "defaultStyles", becomes its own map from view type to
                // style name.
                result.views.put(field.getKey(), parseViewStyleArray(field.getValue()));
            }
        }

        result.menuVisibility = rootNode.path("menuVisibility").textValue();
        result.signInVisibility = rootNode.path("signInVisibility").textValue();
        // Absent keys reach these helpers as a MissingNode, which each of them handles.
        result.hudVisiblity = parseHudVisibility(rootNode.path("hudVisibility"));
        result.pinchZoom = parsePinchZoom(rootNode.path("pinchZoom"));

        return result;
    }

    /**
     * Reads each known hyphenated key; absent, wrongly typed or malformed values stay null, so
     * resolveStyle can later fill them from parent styles.
     */
    private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode styleNode) {
        ChromeStyleDescriptor result = new ChromeStyleDescriptor();

        result.backgroundColor = parseColor(styleNode.path("background-color"));
        result.backgroundOpacity = parseFloat(styleNode.path("background-opacity"));
        result.primaryColor = parseColor(styleNode.path("primary-color"));
        result.primaryOpacity = parseFloat(styleNode.path("primary-opacity"));
        result.secondaryColor = parseColor(styleNode.path("secondary-color"));
        result.secondaryOpacity = parseFloat(styleNode.path("secondary-opacity"));

        result.fontFace = styleNode.path("font-face").textValue();
        result.fontColor = parseColor(styleNode.path("font-color"));
        result.fontOpacity = parseFloat(styleNode.path("font-opacity"));
        result.fontSize = parseInt(styleNode.path("font-size"));

        result.fontColorHighlighted = parseColor(styleNode.path("font-color-highlighted"));
        result.fontFaceHighlighted = styleNode.path("font-face-highlighted").textValue();
        result.fontOpacityHighlighted = parseFloat(styleNode.path("font-opacity-highlighted"));

        result.selectionColor = parseColor(styleNode.path("selection-color"));
        result.selectionOpacity = parseFloat(styleNode.path("selection-opacity"));

        result.barStyle = parseInt(styleNode.path("bar-style"));

        result.hyperlinkFontColor = parseColor(styleNode.path("hyperlink-font-color"));
        result.hyperlinkFontFace = styleNode.path("hyperlink-font-face").textValue();
        result.hyperlinkFontOpacity = parseFloat(styleNode.path("hyperlink-font-opacity"));

        return result;
    }

    /**
     * Expects an array of objects like {"view":"x","style":"y"}, which yields {x=y}. A non-array
     * node gives an empty map, items missing either text value are skipped, and a repeated view
     * keeps its last style.
     */
    private Map<String, String> parseViewStyleArray(JsonNode viewStyleArrayNode) {
        HashMap<String, String> viewStyleHashMap = new HashMap<>();

        if (viewStyleArrayNode.isArray()) {
            for (int i = 0; i < viewStyleArrayNode.size(); i++) {
                JsonNode arrayItemNode = viewStyleArrayNode.get(i);
                String key = arrayItemNode.path("view").textValue();
                String value = arrayItemNode.path("style").textValue();

                if (key != null && value != null) {
                    viewStyleHashMap.put(key, value);
                }
            }
        }
        return viewStyleHashMap;
    }

    /**
     * Collects the object's non-empty string fields, e.g. {"tablet":"always-off"}; empty or
     * non-text values are logged and dropped. A MissingNode has no fields, so the map ends empty
     * and null is returned, which makes getHudVisibility return DEFAULT.
     */
    private Map<String, String> parseHudVisibility(JsonNode hudVisibilityNode) {
        HashMap<String, String> hudVisibilityHashMap = null;

        if (hudVisibilityNode != null) {
            hudVisibilityHashMap = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> iter = hudVisibilityNode.fields(); iter.hasNext(); ) {
                Map.Entry<String, JsonNode> field = iter.next();
                String value = field.getValue().textValue();
                if (!Strings.isNullOrEmpty(value)) {
                    hudVisibilityHashMap.put(field.getKey(), value);
                } else {
                    DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
                }
            }
            if (hudVisibilityHashMap.isEmpty()) {
                hudVisibilityHashMap = null;
            }
        }

        return hudVisibilityHashMap;
    }

    /**
     * Returns the text for a textual node, otherwise a map of the node's non-empty string fields.
     * An absent key arrives as a MissingNode, which is not textual and so yields an empty map that
     * shouldEnablePinchZoom treats as enabled.
     */
    private Object parsePinchZoom(JsonNode jsonNode) {
        Object result = null;

        if (jsonNode != null) {
            if (jsonNode.isTextual()) {
                result = jsonNode.textValue();
            } else {
                HashMap<String, String> pinchZoomHashMap = new HashMap<>();
                result = pinchZoomHashMap;
                for (Iterator<Map.Entry<String, JsonNode>> iter = jsonNode.fields(); iter.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = iter.next();
                    String value = field.getValue().textValue();
                    if (!Strings.isNullOrEmpty(value)) {
                        pinchZoomHashMap.put(field.getKey(), value);
                    } else {
                        DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
                    }
                }
            }
        }

        return result;
    }

    private Integer parseColor(JsonNode node) {
        String colorRgb = node.textValue();
        // Color.parseColor does not accept "#RGB", so a three-digit value that matches the pattern
        // is expanded to "#RRGGBB" first.
        if (colorRgb != null && colorRgb.length() == 4 && _colorPattern.matcher(colorRgb).matches()) {
            colorRgb = "#" + colorRgb.charAt(1) + colorRgb.charAt(1) + colorRgb.charAt(2) + colorRgb.charAt(2)
                    + colorRgb.charAt(3) + colorRgb.charAt(3);
        }
        // E.g. "#ff8800" parses, while "orange", "#ff880080" or a non-text node give null.
        return colorRgb != null && _colorPattern.matcher(colorRgb).matches() ? Color.parseColor(colorRgb) : null;
    }

    private Float parseFloat(JsonNode node) {
        // Any JSON number is accepted, e.g. 0.5 or 1; a quoted "0.5" gives null.
        return node != null && node.isNumber() ? node.floatValue() : null;
    }

    /**
     * Only nodes holding an int qualify, so 12 parses but 12.0 or "12" give null.
     */
    private Integer parseInt(JsonNode node) {
        return node != null && node.isInt() ? node.intValue() : null;
    }
}
