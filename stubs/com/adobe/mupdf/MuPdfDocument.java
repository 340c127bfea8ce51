/*
 * Stand-in for the PDF renderer library's document core (the com.adobe.mupdf renderer), which is
 * not served. It opens a PDF file and reads from the file itself its page tree (page count, each
 * page's MediaBox, inherited from parent nodes) and each page's link annotations (URI, GoTo and
 * GoToR actions and explicit destinations). Objects held in compressed object streams are read
 * too. It draws no page content: a page renders as a plain white bitmap of the requested size.
 */
package com.adobe.mupdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPdfDocument {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("^(\\d+)\\s+(\\d+)\\s+R$");
    private static final String DELIMITERS = "()<>[]{}/%";
    private static final Pattern REF_TAIL = Pattern.compile("\\s+\\d+\\s+R(?![^\\s()<>\\[\\]{}/%])");

    private final String _path;
    private final String _text;
    private final Map<Integer, String> _objects = new HashMap<Integer, String>();
    /** Page object numbers in document order, with each page's MediaBox. */
    private final Map<Integer, RectF> _pages = new LinkedHashMap<Integer, RectF>();
    private final List<Integer> _pageObjects = new ArrayList<Integer>();

    public MuPdfDocument(String path) throws IOException {
        _path = path;
        _text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        readObjects();
        String pages = readCatalogPages();
        if (pages == null) {
            throw new IOException("No page tree in " + path);
        }
        readPageTree(pages, null, 0);
        _pageObjects.addAll(_pages.keySet());
        if (_pageObjects.isEmpty()) {
            throw new IOException("No pages in " + path);
        }
    }

    public String getPath() {
        return _path;
    }

    public int countPages() {
        return _pageObjects.size();
    }

    /** Width and height of the page's MediaBox, in points. */
    public RectF getPageBox(int pageIndex) {
        RectF box = _pages.get(_pageObjects.get(pageIndex));
        return new RectF(0, 0, box.width(), box.height());
    }

    public LinkInfo[] getPageLinks(int pageIndex) {
        int pageObject = _pageObjects.get(pageIndex);
        RectF box = _pages.get(pageObject);
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        Map<String, String> page = dict(_objects.get(pageObject));
        String annots = resolve(page.get("/Annots"));
        if (annots != null && annots.startsWith("[")) {
            for (String item : array(annots)) {
                Map<String, String> annot = dict(resolve(item));
                if ("/Link".equals(annot.get("/Subtype"))) {
                    LinkInfo link = link(annot, box);
                    if (link != null) {
                        links.add(link);
                    }
                }
            }
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    /** The page drawn as a plain white bitmap of the given size. */
    public Bitmap drawPage(int pageIndex, int width, int height) {
        if (pageIndex < 0 || pageIndex >= _pageObjects.size()) {
            throw new IndexOutOfBoundsException("No page " + pageIndex + " in " + _path);
        }
        // No page content is ever drawn, whatever the file holds, whereas the renderer library
        // fills the bitmap with the page's text and graphics; callers only get a bitmap of the
        // size they asked for.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    // Objects ------------------------------------------------------------------------------------

    private void readObjects() throws IOException {
        // Objects are found by scanning the whole text for "n g obj" headers instead of reading
        // the cross-reference table, so the generation number is dropped and an object number met
        // again later replaces the earlier body; a full PDF renderer looks objects up through the
        // cross-reference data.
        Matcher m = OBJ.matcher(_text);
        List<Integer> streams = new ArrayList<Integer>();
        while (m.find()) {
            int end = _text.indexOf("endobj", m.end());
            if (end < 0) {
                end = _text.length();
            }
            int number = Integer.parseInt(m.group(1));
            String body = _text.substring(m.end(), end).trim();
            _objects.put(number, body);
            if (body.startsWith("<<") && "/ObjStm".equals(dict(body).get("/Type"))) {
                streams.add(number);
            }
        }
        for (int number : streams) {
            readObjectStream(_objects.get(number));
        }
    }

    /** Reads the objects packed in a (possibly Flate-compressed) object stream. */
    private void readObjectStream(String body) throws IOException {
        Map<String, String> d = dict(body);
        String data = streamData(body, d);
        int count = Integer.parseInt(resolve(d.get("/N")));
        int first = Integer.parseInt(resolve(d.get("/First")));
        String[] header = data.substring(0, first).trim().split("\\s+");
        for (int i = 0; i < count; i++) {
            int number = Integer.parseInt(header[2 * i]);
            int start = first + Integer.parseInt(header[2 * i + 1]);
            int end = i + 1 < count ? first + Integer.parseInt(header[2 * i + 3]) : data.length();
            if (!_objects.containsKey(number)) {
                _objects.put(number, data.substring(start, end).trim());
            }
        }
    }

    private String streamData(String body, Map<String, String> d) throws IOException {
        int start = body.indexOf("stream", skipValue(body, 0));
        start += "stream".length();
        if (body.startsWith("\r", start)) {
            start++;
        }
        if (body.startsWith("\n", start)) {
            start++;
        }
        String length = resolve(d.get("/Length"));
        int end = length != null && length.matches("\\d+") ? start + Integer.parseInt(length) : body.lastIndexOf("endstream");
        byte[] raw = body.substring(start, Math.min(end, body.length())).getBytes(StandardCharsets.ISO_8859_1);
        String filter = d.get("/Filter");
        // Only Flate is undone, and any /DecodeParms predictor is not applied; a stream under
        // another filter comes back as its stored bytes, whereas a full PDF renderer decodes the
        // standard PDF filters.
        if (filter != null && filter.contains("/FlateDecode")) {
            raw = inflate(raw);
        }
        return new String(raw, StandardCharsets.ISO_8859_1);
    }

    private static byte[] inflate(byte[] raw) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Bad compressed stream", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** An indirect reference is replaced by the object it names; anything else is returned as it is. */
    private String resolve(String value) {
        if (value != null) {
            Matcher m = REF.matcher(value);
            if (m.matches()) {
                value = _objects.get(Integer.parseInt(m.group(1)));
            }
        }
        return value;
    }

    // Page tree and links ------------------------------------------------------------------------

    private String readCatalogPages() {
        for (String body : _objects.values()) {
            if (body.startsWith("<<")) {
                Map<String, String> d = dict(body);
                if ("/Catalog".equals(d.get("/Type")) && d.get("/Pages") != null) {
                    return d.get("/Pages");
                }
            }
        }
        return null;
    }

    private void readPageTree(String ref, RectF inheritedBox, int depth) {
        Matcher m = REF.matcher(ref);
        if (!m.matches() || depth > 64) {
            return;
        }
        int number = Integer.parseInt(m.group(1));
        Map<String, String> node = dict(_objects.get(number));
        RectF box = inheritedBox;
        String mediaBox = resolve(node.get("/MediaBox"));
        if (mediaBox != null) {
            box = rect(mediaBox);
        }
        if ("/Pages".equals(node.get("/Type"))) {
            String kids = resolve(node.get("/Kids"));
            if (kids != null) {
                for (String kid : array(kids)) {
                    readPageTree(kid, box, depth + 1);
                }
            }
        } else if (!_pages.containsKey(number)) {
            // A page without any MediaBox on its way up gets US Letter, as readers do.
            _pages.put(number, box != null ? box : new RectF(0, 0, 612, 792));
        }
    }

    private LinkInfo link(Map<String, String> annot, RectF box) {
        String rectValue = resolve(annot.get("/Rect"));
        if (rectValue == null) {
            return null;
        }
        RectF r = rect(rectValue);
        // PDF space has its origin at the bottom left; links are reported from the top left.
        float left = r.left - box.left;
        float top = box.bottom - r.bottom;
        float right = r.right - box.left;
        float bottom = box.bottom - r.top;

        String action = resolve(annot.get("/A"));
        if (action != null && action.startsWith("<<")) {
            Map<String, String> a = dict(action);
            String type = a.get("/S");
            if ("/URI".equals(type)) {
                return new LinkInfoExternal(left, top, right, bottom, string(resolve(a.get("/URI"))));
            } else if ("/GoTo".equals(type)) {
                int page = destinationPage(resolve(a.get("/D")));
                return page < 0 ? null : new LinkInfoInternal(left, top, right, bottom, page);
            } else if ("/GoToR".equals(type)) {
                String file = resolve(a.get("/F"));
                if (file != null && file.startsWith("<<")) {
                    file = resolve(dict(file).get("/F"));
                }
                String dest = resolve(a.get("/D"));
                int page = 0;
                if (dest != null && dest.startsWith("[")) {
                    List<String> items = array(dest);
                    if (!items.isEmpty() && items.get(0).matches("\\d+")) {
                        page = Integer.parseInt(items.get(0));
                    }
                }
                return new LinkInfoRemote(left, top, right, bottom, string(file), page, "true".equals(a.get("/NewWindow")));
            }
            return null;
        }
        int page = destinationPage(resolve(annot.get("/Dest")));
        return page < 0 ? null : new LinkInfoInternal(left, top, right, bottom, page);
    }

    /** The page index of an explicit destination [pageRef /XYZ ...]; -1 for anything else. */
    private int destinationPage(String dest) {
        if (dest != null && dest.startsWith("[")) {
            List<String> items = array(dest);
            if (!items.isEmpty()) {
                Matcher m = REF.matcher(items.get(0));
                if (m.matches()) {
                    return _pageObjects.indexOf(Integer.parseInt(m.group(1)));
                }
            }
        }
        return -1;
    }

    // Syntax -------------------------------------------------------------------------------------

    private static RectF rect(String value) {
        List<String> items = array(value);
        float x1 = Float.parseFloat(items.get(0));
        float y1 = Float.parseFloat(items.get(1));
        float x2 = Float.parseFloat(items.get(2));
        float y2 = Float.parseFloat(items.get(3));
        return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
    }

    /** The text of a literal or hex string, escapes undone. */
    private static String string(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("<") && !value.startsWith("<<")) {
            String hex = value.substring(1, value.length() - 1).replaceAll("\\s", "");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            return sb.toString();
        }
        if (!value.startsWith("(")) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() - 1) {
                c = value.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    default: break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The entries of the dictionary that text starts with; empty when it starts with none. */
    private static Map<String, String> dict(String text) {
        Map<String, String> d = new HashMap<String, String>();
        if (text == null) {
            return d;
        }
        int i = skipSpace(text, 0);
        if (!text.startsWith("<<", i)) {
            return d;
        }
        i = skipSpace(text, i + 2);
        while (i < text.length() && !text.startsWith(">>", i)) {
            int keyEnd = skipValue(text, i);
            String key = text.substring(i, keyEnd);
            int valueStart = skipSpace(text, keyEnd);
            int valueEnd = skipValue(text, valueStart);
            d.put(key, text.substring(valueStart, valueEnd).trim());
            i = skipSpace(text, valueEnd);
        }
        return d;
    }

    /** The items of the array that text starts with. */
    private static List<String> array(String text) {
        List<String> items = new ArrayList<String>();
        int i = skipSpace(text, 0);
        if (!text.startsWith("[", i)) {
            return items;
        }
        i = skipSpace(text, i + 1);
        while (i < text.length() && text.charAt(i) != ']') {
            int end = skipValue(text, i);
            items.add(text.substring(i, end).trim());
            i = skipSpace(text, end);
        }
        return items;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%') {
                while (i < s.length() && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
            } else if (Character.isWhitespace(c) || c == 0) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /** The index just past the value starting at i; "n g R" counts as one value. */
    private static int skipValue(String s, int i) {
        if (i >= s.length()) {
            return i;
        }
        char c = s.charAt(i);
        if (s.startsWith("<<", i)) {
            i = skipSpace(s, i + 2);
            while (i < s.length() && !s.startsWith(">>", i)) {
                i = skipSpace(s, skipValue(s, i));
            }
            return Math.min(i + 2, s.length());
        } else if (c == '[') {
            i = skipSpace(s, i + 1);
            while (i < s.length() && s.charAt(i) != ']') {
                i = skipSpace(s, skipValue(s, i));
            }
            return Math.min(i + 1, s.length());
        } else if (c == '<') {
            int end = s.indexOf('>', i);
            return end < 0 ? s.length() : end + 1;
        } else if (c == '(') {
            int depth = 0;
            for (; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '\\') {
                    i++;
                } else if (ch == '(') {
                    depth++;
                } else if (ch == ')' && --depth == 0) {
                    return i + 1;
                }
            }
            return i;
        }
        int end = token(s, c == '/' ? i + 1 : i);
        if (end == i) {
            // A stray delimiter: step over it.
            return i + 1;
        }
        // A number may be the start of an indirect reference "n g R".
        if (s.substring(i, end).matches("\\d+")) {
            Matcher m = REF_TAIL.matcher(s).region(end, s.length());
            if (m.lookingAt()) {
                return m.end();
            }
        }
        return end;
    }

    private static int token(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || DELIMITERS.indexOf(c) >= 0) {
                break;
            }
            i++;
        }
        return i;
    }
}
