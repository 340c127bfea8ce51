// Stand-in for Apache Cordova's org.apache.cordova.PluginEntry (Cordova is served only from 10.x on,
// built on androidx): one plugin named in res/xml/config.xml, the service name pages call it by and
// the class that answers.
package org.apache.cordova;

public class PluginEntry {

    public final String service;
    /**
     * Cordova's entry also holds an onload flag.
     */
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
