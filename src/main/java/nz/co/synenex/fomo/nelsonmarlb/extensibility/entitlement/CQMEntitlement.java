/*
 * Exposes offer listing, purchasing and subscription lookup to web content as a Cordova plugin,
 * answering each request through its CallbackContext with either a result or a numeric error code.
 * execute dispatches on the action name. The three supported actions run on the injected
 * background executor because they block on database reads and operations, so execute returns true
 * before any result is sent. Offer refreshes and subscription lookups are each throttled by their
 * own RateLimiter, allowing 60 calls per 60 seconds. Everything relies on initialize having
 * injected the services before execute is called.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.entitlement;

import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementException;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Offer;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.RateLimiter;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.PurchaseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMEntitlement extends CQMCordovaPlugin
{
    private static final String GET_OFFERS = "getOffers";
    private static final String PURCHASE_OFFER = "purchaseOffer";
    private static final String GET_SUBSCRIPTION_INFO = "getSubscriptionInfo";
    private static final String RESTORE_PURCHASES = "restorePurchases";

    /**
     * These are the numbers scripts receive through callbackContext.error, so changing one changes
     * what callers see. They are grouped as 0 and 1 generic, 10 arguments, 41 and 42 network, 61
     * lookup, 70 to 72 store and 81 configuration.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int NOT_SUPPORTED_ERROR = 1;
    private static final int NETWORK_ERROR = 41;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 42;
    private static final int PROJECT_CONFIGURATION_ERROR = 81;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int STORE_ERROR = 70;
    private static final int STORE_PAYMENT_CANCELLED_ERROR = 71;
    private static final int STORE_PRODUCT_NOT_AVAILABLE_ERROR = 72;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;

    /**
     * These four fields are set by the injection in initialize and are null before it.
     */
    @Inject EntitlementService _entitlementService;
    @Inject PurchasingService _purchasingService;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Each limiter allows 60 calls in any 60-second window. For example, a 61st call less than 60
     * seconds after the oldest recorded one is refused with NETWORK_RATE_LIMIT_EXCEEDED. The
     * limiters are held per plugin instance, so separate instances count separately.
     */
    private RateLimiter _getOffersLimiter = new RateLimiter(60, 60);
    private RateLimiter _getSubscriptionInfoLimiter = new RateLimiter(60, 60);

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // This resolves _dpsWebViewContext, which purchaseOffer needs later to reach the hosting
        // activity.
        super.initialize(cordova, webView);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // -------------------------------------------------------------------------
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // True only tells Cordova that the action was recognised; for the asynchronous actions,
        // success or failure is reported later through callbackContext.
        boolean handled = true;

        if (GET_OFFERS.equals(action))
        {
            // The blocking work runs on the executor so that execute can return to Cordova at
            // once; callbackContext is final so the runnable can still reply after execute has
            // returned.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Argument 0 is the collection name; a missing entry throws JSONException,
                        // which is answered with UNKNOWN_ERROR.
                        String collectionName = args.getString(0);

                        Collection collection = _databaseUtils.getLatestCollectionByName(collectionName);

                        if (collection != null)
                        {
                            // Try and retrieve any offers from the DB.
                            // If there are ALL the offers for the collection are already in the DB we return those
                            // without refreshing them, otherwise we refresh _all_ the offers and try again

                            List<Offer> offers = _entitlementService.getExistingOffers(collection);
                            // Null means the stored offers are incomplete. Only this refresh path
                            // consults the limiter, so requests answered straight from the
                            // database never count against it.
                            if (offers == null)
                            {
                                // Refreshes are limited to 60 per minute
                                if (_getOffersLimiter.isLimited())
                                {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                // refreshOffers starts an operation, and waitForCompletion blocks
                                // this executor thread until it ends; that wait can throw
                                // InterruptedException or OperationException, both caught below.
                                RefreshOffersOperation op = collection.refreshOffers();
                                op.waitForCompletion();  // Must be done on background thread

                                if (op.getState() == OperationState.COMPLETED)
                                {
                                    // After a completed refresh the database is read once more; a
                                    // second null is reported as UNKNOWN_ERROR rather than
                                    // triggering another refresh.
                                    offers = _entitlementService.getExistingOffers(collection);
                                    if (offers == null)
                                    {
                                        callbackContext.error(UNKNOWN_ERROR);
                                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Successful refresh but no offers?");
                                        return;
                                    }
                                }
                                else
                                {
                                    // Only an IOException cause maps to NETWORK_ERROR; any other
                                    // failure, including a null throwable, becomes UNKNOWN_ERROR.
                                    Throwable throwable = op.getThrowable();
                                    if (throwable instanceof IOException)
                                        callbackContext.error(NETWORK_ERROR);
                                    else
                                        callbackContext.error(UNKNOWN_ERROR);

                                    return;
                                }
                            }

                            // Offers are converted in list order; for example, two offers yield a
                            // two-element array of objects, each with productId, label,
                            // description, price, offerType, subscriptionType and isFree.
                            JSONArray array = new JSONArray();

                            for (Offer offer : offers)
                            {
                                array.put(offerToJSON(offer));
                            }

                            callbackContext.success(array);
                        }
                        else {
                            // With no stored collection of that name, the reply is
                            // ENTITY_NOT_FOUND_ERROR, and neither the offers nor the limiter are
                            // touched.
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Collection '%s' not found in database", collectionName);
                        }
                    }
                    catch (JSONException | InterruptedException | OperationException e)
                    {
                        // Each of these checked failures reaches the script as UNKNOWN_ERROR; the
                        // details go only to the log.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        }
        else if (PURCHASE_OFFER.equals(action))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The checks run in this order, so a missing purchasing service is
                        // reported as STORE_ERROR before a missing web view context is reported as
                        // UNKNOWN_ERROR.
                        if (_purchasingService != null)
                        {
                            // The purchase needs the hosting activity from the web view context,
                            // which is set only when the web view was a DpsSystemWebView.
                            if (_dpsWebViewContext != null)
                            {
                                String productId = args.getString(0);

                                // Null or empty product ids are rejected with
                                // INVALID_ARGUMENT_ERROR before any store call is made.
                                if (Strings.isNullOrEmpty(productId))
                                    callbackContext.error(INVALID_ARGUMENT_ERROR);
                                else
                                {
                                    // Purchases are not rate limited; this call and the wait below
                                    // block the executor thread until the store flow finishes.
                                    PurchaseOperation op = _purchasingService.purchase(_dpsWebViewContext.getDpsActivity(), productId);
                                    op.waitForCompletion();
                                    if (op.getState() == OperationState.COMPLETED)
                                    {
                                        callbackContext.success();
                                    }
                                    else
                                    {
                                        // Failures map in this order: an IOException to
                                        // NETWORK_ERROR, an EntitlementException by its error
                                        // code, and anything else, including a null throwable, to
                                        // UNKNOWN_ERROR.
                                        Throwable throwable = op.getThrowable();
                                        if (throwable instanceof IOException)
                                            callbackContext.error(NETWORK_ERROR);
                                        else if (throwable instanceof EntitlementException)
                                        {
                                            EntitlementException e = (EntitlementException)throwable;
                                            // For example, a cancelled payment reaches the script
                                            // as 71 and an unavailable product as 72.
                                            // NETWORK_UNAVAILABLE shares 41 with IOException, and
                                            // any unlisted code falls back to 0.
                                            if (e.getErrorCode() == ViewerExceptionCode.PAYMENT_CANCELLED)
                                                callbackContext.error(STORE_PAYMENT_CANCELLED_ERROR);
                                            else if (e.getErrorCode() == ViewerExceptionCode.PRODUCT_NOT_AVAILABLE)
                                                callbackContext.error(STORE_PRODUCT_NOT_AVAILABLE_ERROR);
                                            else if (e.getErrorCode() == ViewerExceptionCode.STORE_ERROR)
                                                callbackContext.error(STORE_ERROR);
                                            else if (e.getErrorCode() == ViewerExceptionCode.PROJECT_CONFIGURATION)
                                                callbackContext.error(PROJECT_CONFIGURATION_ERROR);
                                            else if (e.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                                                callbackContext.error(NETWORK_ERROR);
                                            else
                                                callbackContext.error(UNKNOWN_ERROR);
                                        }
                                        else
                                            callbackContext.error(UNKNOWN_ERROR);
                                    }
                                }
                            }
                            else {
                                DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "_dpsWebViewContext is NULL");
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        }
                        else {
                            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "No purchasing configured");
                            callbackContext.error(STORE_ERROR);
                        }
                    }
                    catch (JSONException | InterruptedException | OperationException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        }
        else if (GET_SUBSCRIPTION_INFO.equals(action))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Every call counts against this limiter, unlike getOffers, where only
                        // refreshes do; a refused call records no timestamp, so it does not extend
                        // the block.
                        if (_getSubscriptionInfoLimiter.isLimited())
                        {
                            callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                        }
                        else
                        {
                            // A null result is sent as JSON null under subscriptionState.
                            String subscriptionInfo = _entitlementService.getSubscriptionInfo();

                            JSONObject object = new JSONObject();
                            // subscriptionOffers is always an empty array.
                            object.put("subscriptionOffers", new JSONArray());
                            // A non-null string must be the text of a JSON object; anything else
                            // throws JSONException, and the script then gets UNKNOWN_ERROR.
                            object.put("subscriptionState", subscriptionInfo != null ? JSONObjectInstrumentation.init(subscriptionInfo) : JSONObject.NULL);

                            callbackContext.success(object);
                        }
                    }
                    catch (JSONException | EntitlementException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                    catch (IOException e)
                    {
                        // An IOException from the lookup is the only case reported as
                        // NETWORK_ERROR here.
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, e);
                    }
                }
            });
        }
        else if (RESTORE_PURCHASES.equals(action))
        {
            // Not supported
            callbackContext.error(NOT_SUPPORTED_ERROR);
        }
        else
        {
            // Unknown actions are logged and return false so that Cordova treats them as
            // unrecognised; restorePurchases instead answers NOT_SUPPORTED_ERROR synchronously and
            // still returns true.
            DpsLog.e(DpsLogCategory.PLUGIN_ENTITLEMENT, "Unsupported method: %s", action);
            handled = false;
        }

        return handled;
    }

    // -------------------------------------------------------------------------
    private JSONObject offerToJSON(Offer offer) throws JSONException
    {
        // A null offer yields null rather than an exception.
        JSONObject json = null;

        if (offer != null)
        {
            json = new JSONObject();

            // productId is put as is, without the NULL substitution applied to the fields below.
            json.put("productId", offer.id);
            // Absent values become JSONObject.NULL, so scripts see the key with a null value
            // rather than no key at all.
            json.put("label", offer.label != null ? offer.label : JSONObject.NULL);
            json.put("description", offer.description != null ? offer.description : JSONObject.NULL);
            json.put("price", offer.price != null ? offer.price : JSONObject.NULL);
            json.put("offerType", offer.type != null ? offer.type : JSONObject.NULL);
            // subscriptionType is always null in these replies.
            json.put("subscriptionType", JSONObject.NULL);
            json.put("isFree", offer.isFree);
        }

        return json;
    }
}
