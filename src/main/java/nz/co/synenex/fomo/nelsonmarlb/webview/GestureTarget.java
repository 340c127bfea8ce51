package nz.co.synenex.fomo.nelsonmarlb.webview;

/**
 * Dps WebView Gesture sources
 */
public enum GestureTarget {
    /**
     * Source a gesture is attributed to: the web view, the central view, or unknown.
     */
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
