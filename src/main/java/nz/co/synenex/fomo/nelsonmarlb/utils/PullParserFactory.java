package nz.co.synenex.fomo.nelsonmarlb.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Shared source of XML pull parsers. The underlying factory is created once; each call to
 * buildParser returns a new parser, so parsers are never shared between threads.
 */
public class PullParserFactory {

    private static PullParserFactory _instance = null;

    private final XmlPullParserFactory _factory;

    private PullParserFactory() throws XmlPullParserException {
        _factory = XmlPullParserFactory.newInstance();
    }

    /**
     * Synchronized so that two threads that both find no instance still share one factory.
     */
    public static synchronized PullParserFactory getInstance() throws XmlPullParserException {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() throws XmlPullParserException {
        // Calls on the shared factory are serialized. Each caller still gets its own parser and
        // must not hand it to another thread.
        synchronized (_factory) {
            return _factory.newPullParser();
        }
    }
}
