package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.view.MotionEvent;

/**
 * Interface for custom webview classes to send received onScrollChanged & IDpsWebView to
 */
public interface IDpsWebViewCallback {

    /**
     * Callback interface for custom web views. It reports page load, scroll changes and touch
     * rejection.
     */
    void onPageFinished();

    /**
     * Parameters give the new and previous left and top scroll offsets.
     */
    void onScrollChanged(int l, int t, int oldL, int oldT);

    /**
     * Tell the WebView to not process the passed ontouch event
     * @param event The motion event to process
     * @return true if the WebView doesn't want to process the event, false if it does
     */
    boolean rejectOnTouchEvent(MotionEvent event);

}
