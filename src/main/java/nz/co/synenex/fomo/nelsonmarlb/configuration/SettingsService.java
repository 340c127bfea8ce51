/*
 * Reads the app's local settings map once and answers typed lookups from it, and turns some keys
 * into service endpoints fetched through ConfigurationService. At construction it registers a
 * network-change handler and queues a background endpoint fetch. That fetch runs only while
 * online, and after one succeeds the handler removes itself. Preview mode and push enablement are
 * each worked out on first use and then cached, so later changes to settings or preflight state
 * are not seen.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Marketplace;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Provides access to the local app settings and the service endpoints derived from them.
 */
@Singleton
public class SettingsService {

    //  region members...................................................................................

    private ConfigurationService _configurationService;
    private LocalSettingsReader _localSettingsReader;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;
    /**
     * Loaded once in the constructor; every typed getter below reads it through getString, so
     * values are expected to be strings.
     */
    private Map<String, Object> _settings;
    /**
     * A null here means not yet computed; isPreview and isPushEnabled fill these on first call.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;

    /**
     * Runs on the background executor, started once from the constructor and again on each network
     * change until a fetch succeeds.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {

        @Override
        public void run() {

            if (_networkUtils.isOnline()) {

                try {

                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    // Reached only when getEndpoints did not throw, so the first successful fetch
                    // stops all further network-triggered refreshes.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);

                } catch (IOException e) {
                    // the handler stays registered, so the refresh is retried on the next network change
                }
            }
        }
    };

    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            // Hands the refresh to the background executor so the network fetch does not run on
            // the thread that dispatches the signal.
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    //  endregion

    //  region constructor...............................................................................

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader,
            BackgroundExecutor backgroundExecutor,
            NetworkUtils networkUtils,
            BackdoorUtils backdoorUtils,
            ConfigurationService configurationService,
            HttpUtils httpUtils,
            PreferencesService preferencesService) {

        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        _settings = _localSettingsReader.getSettings();

        // The handler is registered before the first attempt, so an offline start or a failed
        // first fetch is retried on the next network change.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // Calling isPreview here also fills the _isPreview cache, so later isPreview calls return
        // this same answer.
        _httpUtils.setIsPreview(isPreview());
    }

    //  endregion

    //  region public methods............................................................................

    /*  Generic methods */

    public String getString(String string) {
        // Returns null for a missing key; a stored value that is not a String makes the cast throw
        // ClassCastException.
        return (String) _settings.get(string);
    }

    public Integer getInteger(String string) {

        String intString = getString(string);
        Integer ret = null;

        if (intString != null) {
            // tryParse returns null instead of throwing, so "42" gives 42 while "12a" gives null.
            ret = Ints.tryParse(intString);
        }

        return ret;
    }

    public Long getLong(String string) {

        String longString = getString(string);
        Long ret = null;

        if (longString != null) {
            ret = Longs.tryParse(longString);
        }

        return ret;
    }

    public Boolean getBoolean(String string) {

        String booleanString = getString(string);
        Boolean ret = null;

        if (booleanString != null) {

            // Only "true" or "false" in any letter case is accepted; for example "yes" or "1"
            // leaves the result null.
            if ("true".equalsIgnoreCase(booleanString)) {
                ret = true;
            } else if ("false".equalsIgnoreCase(booleanString)) {
                ret = false;
            }
        }

        return ret;
    }

    /*  Convenience methods for often-used service endpoints */

    public String getProjectId() {

        String ret = null;

        // In preflight mode the project id comes from stored preferences rather than from the
        // local settings.
        if (MainApplication.isPreflight()) {
            ret = _preferencesService.getString("PreflightPublication");
        } else {
            ret = getString("ProjectId");
        }

        return ret;
    }

    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    /**
     * Each call asks ConfigurationService for endpoints and may throw IOException; preview mode
     * reads the "preview_edge" key instead of "edge".
     */
    public String getDeliveryEndpoint() throws IOException {

        String ret;

        if (isPreview()) {
            ret = (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge");
        } else {
            ret = (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
        }

        return ret;
    }

    /**
     * Uses the cached endpoint map and throws no IOException, which is what lets
     * createDeliveryUrlOnUiThread use it.
     */
    public String getCachedDeliveryEndpoint() {

        String ret;

        if (isPreview()) {
            ret = (String) _configurationService.getCachedEndpoints().get("preview_edge");
        } else {
            ret = (String) _configurationService.getCachedEndpoints().get("edge");
        }

        return ret;
    }

    public String getEntitlementEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {

        boolean isProduction = true;
        // Lower-casing first means a URL containing "Stage" matches the same way as one containing
        // "stage".
        String configurationServiceUrl = getConfigurationServiceUrl().toLowerCase();

        // Non-production configuration services are recognized by a "stage" or "jupiter" marker in their URL.
        if (configurationServiceUrl.contains("stage") || configurationServiceUrl.contains("jupiter")) {
            isProduction = false;
        }

        return isProduction;
    }

    public String getPublicationHref() {
        // For example, project "abc" on a tablet gives
        // "/publication/abc?deviceSegment=tablet_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    /*  Convenience methods for common tasks */

    public String createDeliveryUrl(String relativePath) throws IOException {

        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getDeliveryEndpoint();

        if (baseUrl == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }

        return baseUrl + relativePath;
    }

    public String createDeliveryUrlOnUiThread(String relativePath) {

        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        String baseUrl = getCachedDeliveryEndpoint();

        // When nothing is cached yet this returns null instead of throwing, unlike
        // createDeliveryUrl.
        return baseUrl == null ? null : baseUrl + relativePath;
    }

    public String createDeliveryUrl(String currentPath, String inputPath) throws IOException {

        String outputPath = inputPath;

        // If outputPath is not fully qualified, build it based on current path
        if (!outputPath.contains(":")) {

            if (outputPath.startsWith("/")) {

                // outputPath is absolute
                outputPath = createDeliveryUrl(outputPath);

            } else {

                // outputPath is relative to current path
                String cleansedPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                outputPath = cleansedPath + outputPath;
            }
        }

        return outputPath;
    }

    public Marketplace getMarketplace() {

        Marketplace marketplace;

        try {
            // A missing setting makes getString return null, the equals call then throws, and the
            // catch maps it to NONE.
            marketplace = getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE : Marketplace.NONE;
        } catch (Throwable ex) {
            marketplace = Marketplace.NONE;
        }

        return marketplace;
    }

    public boolean isPreview() {

        if (_isPreview == null) {

            // Preflight mode always forces preview; otherwise a missing or unparsable
            // "ShowUnpublishedContent" counts as false.
            if (MainApplication.isPreflight()) {

                _isPreview = true;

            } else {

                _isPreview = this.getBoolean("ShowUnpublishedContent");

                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }

        return _isPreview;
    }

    public boolean isPushEnabled() {

        if (_isPushEnabled == null) {

            Context context = MainApplication.getAppContext();

            Boolean pushSettingEnabled = this.getBoolean("PushEnabled");
            String senderId = context.getString(R.string.gcm_defaultSenderId);
            String googleAppId = context.getString(R.string.google_app_id);

            // Push is on only when the setting is true and both Google resource ids are non-empty
            // and are not still the placeholder text.
            _isPushEnabled = (
                    pushSettingEnabled != null &&
                            pushSettingEnabled &&
                            !Strings.isNullOrEmpty(senderId) &&
                            !senderId.equals("PUT_GCM_SENDER_ID_HERE") &&
                            !Strings.isNullOrEmpty(googleAppId) &&
                            !googleAppId.equals("PUT_GOOGLE_APP_ID_HERE")
            );
        }

        return _isPushEnabled;
    }

    public String getSegmentName() {
        // The segment name is not cached and follows MainApplication.isTablet on every call.
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }

    //  endregion
}
