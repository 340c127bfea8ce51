/*
 * Answers web content's requests for application details as a Cordova plugin. initialize resolves
 * the current publication and this app's package info through the web view context, and execute
 * builds a JSON reply from them plus the injected push service's token. If the context or the
 * package info cannot be resolved, initialize logs an error, and getApplicationInfo is then
 * treated as unsupported.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.push.PushService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin
{
    @Inject PushService _pushService;
    private PackageInfo _packageInfo = null;
    private Publication _publication = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // Must run first, because it sets _dpsWebViewContext, which the null check below reads.
        super.initialize(cordova, webView);

        // Fills _pushService; it is null until this line runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity collectionActivity = collectionContext.getActivity();

            _publication = (Publication) collectionContext.getPublication().getCurrent();

            try {
                // Flags 0 are enough here, since only versionName and applicationInfo.packageName
                // are read later; on failure _packageInfo stays null.
                _packageInfo = collectionActivity.getPackageManager().getPackageInfo(collectionActivity.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Failed to get package info.");
            }
        }
        else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    /**
     * @see CordovaPlugin#execute(String, JSONArray, CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean handled = true;

        // This needs package info from initialize; if it is null, the action falls through to the
        // unsupported branch, logs an error and returns false.
        if ("getApplicationInfo".equals(action) && _packageInfo != null) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "getApplicationInfo is called");

            JSONObject json = new JSONObject();

            json.put("id", _packageInfo.applicationInfo.packageName);
            json.put("version", _packageInfo.versionName);
            json.put("runtimeVersion", MainApplication.getViewerVersion());
            // A null publication reports both sharing and search as false rather than failing.
            json.put("isSocialSharingEnabled", _publication != null && _publication.isSocialSharingEnabled());
            json.put("isAppSearchEnabled", _publication != null && _publication.isSearchEnabled());
            json.put("pushNotificationToken", _pushService.getGcmToken());

            callbackContext.success(json);
        }
        else if ("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION, "watchApplicationInfo is called");

            // NO_RESULT with keepCallback sends no data now but leaves the script's callback
            // registered, so later results can still be delivered to it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "Unsupported method: %s", action);
            // Returning false tells Cordova that the action was not handled.
            handled = false;
        }

        return handled;
    }
}
