package nz.co.synenex.fomo.nelsonmarlb.chrome;

import java.util.Map;

/**
 * The parsed theme manifest. styles maps a style name to its descriptor; views maps a view set
 * name ("defaultStyles") to a map from view type name to style name.
 */
public class ChromeThemeDescriptor {

    public String name;

    public Map<String, ChromeStyleDescriptor> styles;

    public Map<String, Map<String, String>> views;

    public String menuVisibility;

    public String signInVisibility;

    /**
     * Keyed by "base", "phone" or "tablet".
     */
    public Map<String, String> hudVisiblity;

    /**
     * Either a String for every article type or a Map keyed by article type.
     */
    public Object pinchZoom;
}
