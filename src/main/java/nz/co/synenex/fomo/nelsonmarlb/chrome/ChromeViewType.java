package nz.co.synenex.fomo.nelsonmarlb.chrome;

/**
 * The parts of the app that a theme styles. The parse value is the "view" name the theme manifest
 * maps to a style name.
 */
public enum ChromeViewType {
    /**
     * Parse values must match the manifest's view names exactly, or that view finds no style.
     */
    APP_STYLE("app"),
    NAVIGATION_BAR_STYLE("navigationBar"),
    STATUS_BAR_STYLE("statusBar"),
    ARTICLE("article"),
    MENU("menu"),
    SEARCH("search"),
    SETTINGS("settings"),
    SIGN_IN("signIn"),
    LOADING_STYLE("loading"),
    PAYWALL_STYLE("paywall"),
    UPDATE_PILL_STYLE("updatePill");

    public final String parseValue;

    ChromeViewType(String parseValue) {
        this.parseValue = parseValue;
    }

    @Override
    public String toString() {
        // Returns the manifest name, not the constant name.
        return parseValue;
    }
}
