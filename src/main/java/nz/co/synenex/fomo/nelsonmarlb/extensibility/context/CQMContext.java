/*
 * Answers a web page's "getContext" request with a JSON object that describes where the page is
 * shown. The object holds the content element the web view belongs to and, when there is one, the
 * collection it is viewed in. The reply is built from the _dpsWebViewContext field of the base
 * plugin, which must be set before the call. Each entity becomes an object with an id, a name and
 * a type of article, collection or other.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.context;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that tells web content where it is shown: the entity the web view belongs to and
 * the collection being viewed.
 */
public class CQMContext extends CQMCordovaPlugin
{
    /**
     * Error code sent to the page when no web view context is set.
     */
    private static final int UNKNOWN_ERROR = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean handled = true;

        if ("getContext".equals(action))
        {
            DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "getContext is called");
            if (_dpsWebViewContext != null)
            {
                JSONObject json = new JSONObject();
                // Either part is JSON null when the web view has no such context, such as a card
                // outside any collection.
                json.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
                json.put("collection", _dpsWebViewContext.getCollectionContext() != null ?
                        entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()) : JSONObject.NULL);
                callbackContext.success(json);
            }
            else
            {
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "_dpsWebViewContext is NULL");
                callbackContext.error(UNKNOWN_ERROR);
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported method: %s", action);
            // Returning false tells Cordova that this plugin does not handle the action.
            handled = false;
        }

        return handled;
    }

    private Object entityToJSON(ContentElement<?> element) throws JSONException
    {
        // A missing element becomes JSON null, so the reply still holds the key.
        if (element == null)
            return JSONObject.NULL;

        JSONObject json = new JSONObject();
        json.put("id", element.getEntityId());
        json.put("name", element.getName());
        // Only Article and Collection get their own label; every other element type is "other".
        json.put("type", element instanceof Article ? "article" : element instanceof Collection ? "collection" : "other");
        return json;
    }
}
