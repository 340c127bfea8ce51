/*
 * Base for the app's Cordova plugins: at initialization it takes the DpsWebViewContext from the
 * host web view so that subclasses can reach the collection context and hosting activity.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility;

import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin
{
    protected DpsWebViewContext _dpsWebViewContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        View view = webView.getView();
        if (view instanceof DpsSystemWebView)
        {
            _dpsWebViewContext = ((DpsSystemWebView) view).getDpsWebViewContext();
        }
        else {
            // The context stays null in this case, so subclasses must check it before use.
            DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
        }
    }
}
