/*
 * Reads the bundled raw application settings XML into a flat map whose keys are slash-separated
 * element paths under <Android>. getSettings opens the resource and logs every lookup or parse
 * failure, so callers get whatever was collected before the error, possibly an empty map.
 * parseAppSettingsXml finds <Android>, and processSubTag recurses through its descendants. Two
 * helpers gather Rendition and PublicationIdChoice attributes into lists stored under fixed keys.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
    private Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        try {
            // The map is filled in place, so entries added before an exception stay in the
            // returned map.
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser {

        /**
         * The root <Settings> element is stepped into, <Android> is handed to processAndroidTag,
         * and any other element is skipped. The stream is closed in the finally block, and errors
         * from close are ignored.
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            try {
                int type = parser.getEventType();
                // The loop tests the type returned by the previous next(), so it stops at the
                // first END_TAG seen at this level, normally </Settings>.
                while (type != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (!"Settings".equals(tagName)) {
                            if ("Android".equals(tagName)) {
                                processAndroidTag(parser, settings);
                            } else {
                                skipTag(parser);
                            }
                        }
                    }
                    type =parser.next();
                }
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e) {}
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // This moves past the <Android> start tag, so processSubTag begins on its first child
            // event with an empty path.
            parser.next();
            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String path) throws XmlPullParserException, IOException {
            int type = parser.getEventType();
            while (type != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    // The tests use startsWith on the parent path: inside <SupportedRenditions>
                    // the path is SupportedRenditions/, so each <Rendition> child has its
                    // attributes collected and then still falls through to the text handling
                    // below.
                    if (path.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                        processRenditionTag(parser, settings);
                    } else if (path.startsWith("Backdoor/PublicationIdChoices") && tagName.equals("PublicationIdChoice")) {
                        processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                    }
                    // Collect String values and place the last values in the settings map
                    String text = readXmlTextNoFail(parser).trim();
                    // Any element under <Marketplace> named GooglePlay, Amazon or Samsung stores
                    // its own tag name under the single Marketplace key; if several appear, the
                    // last one read wins.
                    if (path.startsWith("Marketplace")) {
                        if (tagName.equals("GooglePlay") ||
                            tagName.equals("Amazon") ||
                            tagName.equals("Samsung")) {
                            settings.put("Marketplace", tagName);
                        }
                    }
                    // Non-empty trimmed text is stored as a leaf. Empty text makes the element a
                    // container whose path is extended: if <Backdoor> reads empty and its child
                    // <Url> reads x, the entry is Backdoor/Url→x.
                    if (!Strings.isNullOrEmpty(text)) {
                        settings.put(path + tagName, text);
                    }
                    else {
                        processSubTag(parser, settings, path + tagName + "/");
                    }
                }
                type = parser.next();
            }
        }

        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            // A Rendition missing either attribute is dropped without logging.
            if (shortEdgeStr == null || longEdgeStr == null)
                return;

            Integer shortEdge = Ints.tryParse(shortEdgeStr);
            Integer longEdge = Ints.tryParse(longEdgeStr);
            // Ints.tryParse returns null instead of throwing, so ShortEdge="abc" also drops the
            // rendition silently.
            if (shortEdge == null || longEdge == null)
                return;

            Collection<Dimension>
                    renditions =  (Collection<Dimension>) settings.get("SupportedRenditions");
            // The list is created on the first valid Rendition and reused by later ones under the
            // same key.
            if (renditions == null) {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }

            try {
                // The long edge is passed first, so ShortEdge=768 and LongEdge=1024 add
                // Dimension(1024, 768); if the constructor throws IllegalArgumentException, it is
                // logged and that rendition is left out.
                renditions.add(new Dimension(longEdge.intValue(), shortEdge.intValue()));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String startTag) {
            String nameStr = parser.getAttributeValue(null, "Name");
            String valueStr = parser.getAttributeValue(null, "Value");

            // Both Name and Value are required; otherwise the choice is ignored.
            if (nameStr == null || valueStr == null)
                return;

            // Pairs are grouped under the key passed in as startTag,
            // Backdoor/PublicationIdChoices, so Name="Test" with Value="42" adds the pair (Test,
            // 42) to that list.
            Collection<Pair<String,String>>
                values = (Collection<Pair<String,String>>) settings.get(startTag);
            if (values == null) {
                values = new ArrayList<Pair<String,String>>();
                settings.put(startTag, values);
            }

            try {
                values.add(new Pair<String,String>(nameStr, valueStr));
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }
    }
}
