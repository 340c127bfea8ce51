/*
 * Holds the master accounts, each with its publications, that the signed-in user may preview, and
 * keeps that list in step with the permissions service and the local database. The constructor
 * injects dependencies and loads the persisted accounts. refreshAccounts fetches permissions on a
 * background executor, sorts and filters publications, then passes the result to setAccounts,
 * which carries cached logo data forward, clears the stored table and re-persists. Listeners learn
 * of each finished refresh through the accounts signal, and isPublicationViewPermitted checks ids
 * against the current list. A separate prompt tells the user their access was removed and routes
 * them to login or the drawer.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    AmasParser _amasParser;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PreferencesService _preferencesService;

    private List<MasterAccount> _accounts = null;
    /**
     * Guards refreshAccounts so only one permissions request runs at a time; it is set when a
     * request is queued and cleared at the end of that request's task.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    private AlertDialog _alertDialog = null;
    private Activity _activity = null;

    public PreflightModel() {
        // Injection has to come first: the next two lines use the static signal factory and the
        // injected entity factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        // Starts from whatever the entity factory loads, so getAccounts can return data before the
        // first refresh.
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // A call made while a refresh is in flight returns at once without queuing a second
        // request; its caller still hears the pending result through the signal.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The access token is read on the calling thread and captured by the background task.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request =
                                _httpUtils.createRequestBuilder()
                                          .url(_settingsService.getAuthEndpoint() + "/permissions")
                                          .addHeader("Authorization", "Bearer " + token)
                                          .addHeader("x-dps-api-key", "YOUR_DPS_API_KEY")
                                          .build();

                        // Runs the request synchronously on the executor's thread.
                        Response response = _httpUtils.getHttpClient()
                                                      .newCall(request)
                                                      .execute();

                        // The finally block below closes the body on every path, including an
                        // IOException thrown while parsing.
                        ResponseBody body = response.body();
                        try {
                            if (response.isSuccessful()) {
                                ArrayList<MasterAccount> accounts =
                                        _amasParser.parsePermissionResponse(body.byteStream());

                                if (accounts != null) {
                                    for (MasterAccount account : accounts) {
                                        List<PreflightPublication> publications = account.getPublications();
                                        // Sorting relies on PreflightPublication's natural
                                        // ordering.
                                        Collections.sort(publications);

                                        // without master_admin, keep only publications that grant
                                        // at least one of these permissions
                                        if (!account.getPermissions().contains("master_admin")) {
                                            List<String> grantingPermissions =
                                                    Arrays.asList("producer_content_add",
                                                                  "producer_content_delete",
                                                                  "producer_content_view",
                                                                  "producer_content_publish",
                                                                  "producer_preview",
                                                                  "producer_layout_add",
                                                                  "producer_layout_delete",
                                                                  "producer_layout_view",
                                                                  "producer_layout_publish");

                                            for (Iterator<PreflightPublication> it = publications.iterator(); it.hasNext(); ) {
                                                PreflightPublication publication = it.next();
                                                // A publication stays if it shares any permission
                                                // with the list, so permissions of producer_preview
                                                // and reader keep it while reader alone removes it;
                                                // accounts holding master_admin keep every
                                                // publication.
                                                if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) {
                                                    it.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                // this will call persistAccounts which we need because our publications now
                                // have patched logo URLs copied from the persisted instances (if they existed)
                                setAccounts(accounts);
                            }
                            else {
                                // Only a 404 clears the accounts; other failure codes leave the
                                // current list as it was, and the signal below re-sends it.
                                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    setAccounts(null);
                                }

                                DpsLog.e(DpsLogCategory.PREFLIGHT,
                                         "Unsuccessful response code %s from AMAS",
                                         response.code());
                            }
                        }
                        finally {
                            if (body != null) {
                                body.close();
                            }
                        }
                    }
                    catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }

                    // Reached after a success, an error code or an IOException, so listeners get
                    // the latest list; the guard is then reopened for the next refresh.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String publicationId) {
        // Returns false when no id is given or no accounts are loaded, so after clearAccounts
        // every publication is denied.
        if (publicationId == null || _accounts == null || _accounts.isEmpty()) {
            return false;
        }

        // Linear scan over all accounts; the first publication with a matching id grants access.
        for (MasterAccount account : _accounts) {
            for (PreflightPublication publication : account.getPublications()) {
                if (publication.getId().equals(publicationId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void showRevokeAccessPrompt(Activity activity) {
        // Reuse the existing dialog for the same activity so repeated calls don't stack dialogs.
        if (_alertDialog == null || !Objects.equals(_activity, activity)) {
            // Remembers the activity so the next call can detect a change, and so the OK handler
            // navigates from it.
            _activity = activity;

            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));

            builder.setPositiveButton(R.string.alert_ok,
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // Clears the stored publication and orientation choices, the same key
                         // names PreflightNavigator passes as extras to CollectionActivity.
                         _preferencesService.setString("PreflightOrientation", null);
                         _preferencesService.setString("PreflightPublication", null);

                         // Signed-out users go to login, signed-in users back to the drawer.
                         if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                             PreflightNavigator.goToLoginActivity(_activity);
                         }
                         else {
                             PreflightNavigator.goToDrawerActivity(_activity);
                         }
                     }
                 });

            // Back presses and outside taps do not dismiss it, so OK is the only way out and the
            // stored selections are reset first.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
        else if (!_alertDialog.isShowing()) {
            // Same activity and the dialog is merely hidden: show it again instead of building a
            // new one.
            _alertDialog.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    private void setAccounts(List<MasterAccount> accounts) {
        // Copies the incoming list so later changes to the caller's list do not alter _accounts;
        // the account objects themselves are shared.
        List<MasterAccount> newAccounts = null;
        if (accounts != null) {
            newAccounts = new ArrayList<>(accounts);
        }

        // Logo data is carried over only when both an old and a new list exist.
        if (newAccounts != null && _accounts != null) {
            Map<String, Pair<String, String>> logos = new HashMap<>();

            // extract the logo URI and edge auth from the cached publications
            for (MasterAccount account : _accounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    String logo = pub.getLogoUrl();
                    String edgeAuthToken = pub.getLogoEdgeAuthToken();
                    // Only complete pairs are kept; a logo URL without an edge auth token is not
                    // carried over.
                    if (logo != null && edgeAuthToken != null) {
                        logos.put(pub.getId(), new Pair<>(logo, edgeAuthToken));
                    }
                }
            }

            // decorate the new publications with any logo data we found
            for (MasterAccount account : newAccounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    // Matched by publication id: a cached p1 with logo and token passes both to
                    // the new p1, while a new p9 with no cached entry keeps its own logo fields.
                    Pair<String, String> pair = logos.get(pub.getId());
                    if (pair != null) {
                        pub.setLogo(pair.first, pair.second);
                    }
                }
            }
        }

        try {
            // The table is emptied before the new list is stored so accounts missing from the new
            // list do not remain; if clearing fails it is logged and the new list is still stored
            // and persisted.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        // A null argument leaves _accounts null and persistAccounts writes nothing, so
        // clearAccounts empties both memory and the table.
        _accounts = newAccounts;

        persistAccounts();
    }

    public void persistAccounts() {
        // Each account saves itself through backgroundPersist; with no accounts nothing is
        // written.
        if (_accounts != null) {
            for(MasterAccount account : _accounts) {
                account.backgroundPersist();
            }
        }
    }
}
