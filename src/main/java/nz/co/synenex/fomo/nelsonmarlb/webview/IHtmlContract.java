package nz.co.synenex.fomo.nelsonmarlb.webview;

/**
 * Interface class for contract traits for htmlcontentviews
 */
public interface IHtmlContract {

    /**
     * Contract traits for HTML content views. This tells whether viewer navigation is enabled.
     */
    boolean isViewerNavigationEnabled();
}
