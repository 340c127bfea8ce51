/*
 * Supplies subclass XML parsers with pull-parser setup, text reading, element skipping and
 * timestamp parsing. The timestamp parser is a single shared SimpleDateFormat, so each use of it
 * is synchronized on it.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	private static final DateFormat _dateParser =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(final String date, final ParsePosition pos) {
			// Rewrites the zone into a form the Z pattern accepts: '2014-03-01T10:00:00Z' ends in
			// 'GMT' instead, and a trailing '+12:00' loses its colon to become '+1200'.
			if (date.endsWith("Z")) {
				return super.parse(date.substring(0, date.length()-1) + "GMT", pos);
			}
			else {
				return super.parse(date.replaceFirst(":(?=[0-9]{2}$)",""), pos);
			}
		}
	};

	/**
	 * Create parser for input stream
	 */
	protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding leaves the parser to detect the encoding from the stream; with namespace
		// processing off, tag names keep any prefix as written.
		parser.setInput(in, null);

		return parser;
	}

	/**
	 * Read text, or null if the next event is not text
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = null;

		// next() consumes one event. For an empty element that event is the END_TAG, so null is
		// returned with the parser already on it. After text, nextTag moves on to the closing tag.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}

		return text;
	}

	/**
	 * Read text, or an empty string if there is none
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws 
	XmlPullParserException, IOException {
		String result = readXmlText(parser);

		if (result == null) {
			result = "";
		}

		return result;
	}

	/**
	 * Skip tag
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Starts on an element's start tag, e.g. on <a> of <a><b/></a>: <b> raises depth to 2,
		// then </b> and </a> bring it to 0 and the loop ends on </a>.
		int depth = 1;

		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}
	
	/**
	 * Parse date string
	 */
	public static Date parseDateString(String dateString) throws ParseException {
		Date date = null;
		
		if (dateString != null && !dateString.isEmpty()) {
			// SimpleDateFormat holds mutable parse state, so concurrent callers share it only
			// under this lock; null or empty input returns null without parsing.
			synchronized(_dateParser) {
				date = _dateParser.parse(dateString);
			}
		}
		
		return date;
	}
	
}
