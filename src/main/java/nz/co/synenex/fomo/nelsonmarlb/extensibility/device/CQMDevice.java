/*
 * Reports the device class to web content: getDeviceInfo answers with an object whose class is
 * Tablet or Phone according to MainApplication.isTablet(), and any other action returns false.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.device;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin
{
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean handled = true;

        if ("getDeviceInfo".equals(action))
        {
            JSONObject json = new JSONObject();
            json.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
            callbackContext.success(json);
        }
        else
        {
            // Unlike the other plugins, this one does not log unknown actions.
            handled = false;
        }

        return handled;
    }
}
