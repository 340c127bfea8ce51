package nz.co.synenex.fomo.nelsonmarlb.webview;

/**
 * Receives scroll events and scroll queries that page script sends through
 * DpsWebViewJavascriptInterface.
 */
public interface JavascriptEventHandler {

    /**
     * Handle a scroll event received from Javascript
     * @param scrollType the type of the scroll event
     * @param newScrollX latest x offset
     * @param newScrollY latest y offset
     * @param deltaXPage differential along X axis
     * @param deltaYPage differential along Y axis
     * @param passedTests whether the event was consumed
     */
    void onJSEvent(String scrollType, int newScrollX, int newScrollY, int deltaXPage, int deltaYPage, boolean passedTests);

    /**
     * Can we scroll the web view?
     * @param newScrollX latest x offset
     * @param newScrollY latest y offset
     * @param deltaXPage differential along X axis
     * @param deltaYPage differential along Y axis
     * @return true if the view is allowed to scroll, false if not
     */
    boolean canScroll(int newScrollX, int newScrollY, int deltaXPage, int deltaYPage);

}
