// Stand-in for Apache Cordova's org.apache.cordova.ConfigXmlParser (Cordova is served only from 10.x
// on, built on androidx): reads the app's res/xml/config.xml, its <feature> elements (plugins: name and
// an "android-package" param naming the class) and its <preference> elements.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {

    private static final String TAG = "ConfigXmlParser";

    private final CordovaPreferences prefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String feature = null;
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if ("feature".equals(tag)) {
                        feature = xml.getAttributeValue(null, "name");
                    } else if ("param".equals(tag) && feature != null
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        // Only the android-package param is read here, unlike Cordova's own
                        // parser, which also takes a package param for the class, an onload param
                        // that loads the plugin at startup, and a content tag's src as the launch
                        // URL.
                        pluginEntries.add(new PluginEntry(feature, xml.getAttributeValue(null, "value")));
                    } else if ("preference".equals(tag)) {
                        prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    feature = null;
                }
                event = xml.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Cannot read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }
}
