/*
 * Cordova plugin that exposes user authentication to JavaScript: reporting whether the user is
 * signed in and their token, watching for changes, opening a sign-in dialog, signing out,
 * refreshing the sign-in and signing in with a supplied token. execute dispatches on the action
 * name and answers through the CallbackContext, using numeric error codes on failure. A handler
 * registered on the entitlement service's changed signal in initialize, and removed in onDestroy,
 * pushes updates to the latest watchUserInfo callback and completes a pending signOut. Separate
 * rate limiters guard refreshSignIn and setAuthToken.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.user;

import android.app.Activity;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementException;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.RateLimiter;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMUser extends CQMCordovaPlugin {
    // return codes
    private static final int UNKNOWN_ERROR = 0;
    /**
     * These codes are the values JavaScript receives through callbackContext.error.
     */
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;

    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Only the latest watchUserInfo callback is kept, so a second call replaces the first and the
     * first gets no more updates.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Each action has its own limiter, so using up one action's quota does not block the other.
     */
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);
    /**
     * Non-null while a signOut waits for the isAuthenticated change to become false; it also makes
     * a second signOut fail while one is pending.
     */
    private CallbackContext _signOutCallbackContext = null;

    public CQMUser() {
        super();
        // Fields are injected here, so _entitlementService is already set when initialize
        // registers the handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Paired with the removal in onDestroy.
        _entitlementService.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result;
        if ("getUserInfo".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
            JSONObject r = new JSONObject();
            if(_entitlementService.isAuthenticated()) {
                r.put("isAuthenticated", true);
                // The token is included only when authenticated.
                r.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                r.put("isAuthenticated", false);
            }
            callbackContext.success(r);
        } else if ("watchUserInfo".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;
            // NO_RESULT with keepCallback leaves the JavaScript callback open so the change
            // handler can send it many results later.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        } else if ("launchSignInUX".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            if(_networkUtils.isOnline()) {
                // Success means the dialog was shown, not that sign-in finished; if already signed
                // in the caller gets 12.
                if(!_authenticationModel.isSignedIn()) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if(_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // Success is not sent here but from the change handler once isAuthenticated turns
            // false; if not signed in or a signOut is already pending, the caller gets 12.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
        } else if ("refreshSignIn".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if(_networkUtils.isOnline()) {
                try {
                    // An IOException from the refresh is reported as NETWORK_ERROR, the same code
                    // as being offline.
                    if (!_refreshSignInLimiter.isLimited()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch(IOException ioEx) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("setAuthToken".equals(action)) {
            result = true;
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
            // A missing first argument makes getString throw JSONException out of execute.
            String token = args.getString(0);
            // Checks run in order, so an empty token while offline yields 10, not 41, and an
            // offline call never reaches the limiter.
            if(Strings.isNullOrEmpty(token)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else if(!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);
            } else if(_setAuthTokenLimiter.isLimited()) {
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            } else {
                try {
                    _entitlementService.authenticateWithToken(token);
                    callbackContext.success();
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                } catch (EntitlementException entEx) {
                    // Maps entitlement codes to plugin codes: UNAUTHORIZED to 43, BAD_RESPONSE to
                    // 11, UNKNOWN_ERROR to 0, NETWORK_UNAVAILABLE to 41.
                    if(entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                    } else if(entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                        callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                    } else if(entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } else if(entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                        callbackContext.error(NETWORK_ERROR);
                    }
                }
            }
        } else {
           result = false;
           DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Removing the handler stops updates from reaching this plugin after it is destroyed.
        _entitlementService.getChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Turns entitlement property changes into JSON updates for the watcher; only the
     * "isAuthenticated" and "authTokenChanged" names produce one.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {

        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> change) {
            try {
                boolean hasUpdate =false;
                JSONObject r = new JSONObject();
                if(change.getPropertyName().equals("isAuthenticated")) {
                    hasUpdate = true;

                    // The new value of "isAuthenticated" is cast to Boolean, so the signal must
                    // carry a Boolean for that name.
                    if((Boolean)change.getNewValue()) {
                        // Here isAuthenticated is sent as a boolean, like getUserInfo and the
                        // authTokenChanged branch.
                        r.put("isAuthenticated", true);
                        r.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        r.put("isAuthenticated", false);
                        // A sign-out is sent with an empty token, and the pending signOut call, if
                        // any, is answered and cleared so another can be made.
                        r.put("authToken", "");
                        if(_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                } else if(change.getPropertyName().equals("authTokenChanged")) {
                    hasUpdate = true;

                    // For a token change the current authentication state is read from the service
                    // and sent with the new token.
                    r.put("isAuthenticated", _entitlementService.isAuthenticated());
                    r.put("authToken", change.getNewValue());
                }

                if(hasUpdate) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, r);
                    result.setKeepCallback(true);
                    // With no watcher registered the update is built and then dropped.
                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(result);
                    }
                }
            }
            catch (JSONException ex) {
                // A failed put is logged and no update is sent.
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };
}
