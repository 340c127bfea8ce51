/*
 * Turns the viewer-roles XML response into a flat map from endpoint tag name to that element's
 * text. parseViewerRoles expects a root <result>, skips <apis> and any unknown child, and merges
 * every <endpoints> block through parseEndpoints. XML pull errors are rethrown as IOException, so
 * callers handle a single exception type.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigurationParser extends BaseXmlParser {

  @Inject
  public ConfigurationParser() {
  }

  public Map<String, String> parseViewerRoles(final InputStream in) throws IOException {
    final Map<String, String> endpoints = new HashMap<>();
    try {
      final XmlPullParser parser = createParser(in);
      parser.nextTag();
      // A document whose first tag is not <result> throws here, and the catch below turns that
      // into an IOException.
      parser.require(XmlPullParser.START_TAG, null, "result");
      // Relies on each branch leaving the parser on the child's end tag, so the first END_TAG seen
      // at this level closes <result>.
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
          continue;
        }
        final String tagName = parser.getName();
        if (tagName.equals("apis")) {
          skipTag(parser);
        } else if (tagName.equals("endpoints")) {
          // putAll lets a later <endpoints> block override an earlier entry with the same tag
          // name; two blocks that both list <search> keep the second value.
          endpoints.putAll(parseEndpoints(parser));
        } else {
          DpsLog.e(DpsLogCategory.CONFIG,
              "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
          skipTag(parser);
        }
      }
    } catch (final XmlPullParserException e) {
      throw new IOException(e);
    }
    return endpoints;
  }

  private Map<String, String> parseEndpoints(final XmlPullParser parser)
      throws XmlPullParserException, IOException {
    final Map<String, String> endpoints = new HashMap<>();
    parser.require(XmlPullParser.START_TAG, null, "endpoints");
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      // The child's tag name becomes the key, so a child <auth> with text x yields auth→x; a
      // repeated name keeps the last text read.
      endpoints.put(parser.getName(), readXmlTextNoFail(parser));
    }
    return endpoints;
  }
}
