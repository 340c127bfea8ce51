/*
 * Shows the app's settings as a preference list loaded from an XML resource. It attaches handlers
 * that open the privacy policy and acknowledgements or switch analytics and push opt-in, and it
 * removes entries that do not apply. Dependencies are injected in the constructor, so they are
 * ready when onCreate looks up the preferences and stores them in fields. onStart applies view
 * registration and list dividers once per instance, because that needs the created view.
 * onActivityCreated and the storage-changed handler both call refreshUi to update the storage
 * location summary and enabled state.
 */
package nz.co.synenex.fomo.nelsonmarlb.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.chrome.prefs.ChromeCheckBoxPreference;
import nz.co.synenex.fomo.nelsonmarlb.chrome.prefs.ChromeListPreference;
import nz.co.synenex.fomo.nelsonmarlb.chrome.prefs.ChromePreference;
import nz.co.synenex.fomo.nelsonmarlb.chrome.prefs.ChromePreferenceCategory;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.push.PushService;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocation;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils;

public class SettingsFragment extends PreferenceFragment {

  // preference screens

  private PreferenceScreen _mainPreferenceScreen = null;

  // preferences

  private ChromePreferenceCategory _generalPreferenceGroup = null;

  private ChromeCheckBoxPreference _analyticsEnabledPreference = null;

  private ChromeCheckBoxPreference _pushEnabledPreference = null;

  private ChromeCheckBoxPreference _meteredDownloadPreference = null;

  private Preference _storageLocationPreference = null;

  private ChromePreference _privacyPolicyPreference = null;

  private ChromePreferenceCategory _aboutPreferenceGroup = null;

  private ChromePreference _versionPreference = null;

  private ChromePreference _buildPreference = null;

  /**
   * Divider thickness passed to ListView.setDividerHeight, which takes pixels.
   */
  private int DIVIDER_HEIGHT = 2;

  private ChromePreference _acknowledgementPreference = null;

  // Developer Options Subscreen

  private ChromeListPreference _configServiceListPreference = null;

  private ChromeListPreference _publicationIdListPreference = null;

  // Clear App Data Dialog

  private AlertDialog _clearDataDialog = null;

  // signal handlers

  private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      // A storage change redraws the storage summary; refreshUi returns early if the fragment is
      // not attached.
      refreshUi();
    }
  };

  @Inject
  SettingsService _settingsService;

  @Inject
  StorageUtils _storageUtils;

  @Inject
  FileUtils _fileUtils;

  @Inject
  BackdoorUtils _backdoorUtils;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  PushService _pushService;

  @Inject
  AlertUtils _alertUtils;

  @Inject
  ChromeCustomization _chromeCustomization;

  @Inject
  FontUtils _fontUtils;

  /**
   * onStart runs each time the fragment becomes visible again; this flag limits view registration
   * and divider styling to the first call on this instance.
   */
  private boolean _alreadyCustomized = false;

  public SettingsFragment() {
    // Injecting in the constructor means every @Inject field is set before any lifecycle callback
    // uses it.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preference XML must be inflated before the findPreference calls below, otherwise the
    // lookups find nothing.
    addPreferencesFromResource(R.xml.preferences);
    // Load the backdoor file
    _backdoorUtils.loadBackdoorFile();

    // wire up the preferences
    _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));
    _generalPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_general));
    _meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_metered_download));
    _analyticsEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_track_usage));
    _pushEnabledPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_push_notification));
    _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
    _privacyPolicyPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_privacy_policy));
    _acknowledgementPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_acknowledgement));
    _aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_about));
    _versionPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_version));
    _buildPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_build));

    // A null or empty PrivacyPolicyUrl hides the entry; otherwise the URL is fetched again on each
    // click rather than captured here.
    if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
        _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
    } else {
        // Privacy Policy

        _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          // The click is logged as an in-device-browser destination before the view intent starts;
          // returning true tells the framework the click was handled.
          _analyticsTracker.trackURLClick(uri.toString(),
                  AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
          startActivity(intent);
          return true;
        }
      });
    }

    // Acknowledgements

    _acknowledgementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Opens AcknowledgementActivity from the hosting activity and marks the click as consumed.
        Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
        startActivity(intent);
        return true;
      }
    });


    // Analytics

    if (_settingsService.isPreview()) {
      // Preview mode hides the analytics switch; otherwise the checkbox starts from the tracker's
      // opt-in state, overriding whatever value was stored for the preference.
      _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
    } else {
      // enable / disable listener
      _analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());
      _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // Non-Boolean values are ignored, but true is still returned, so the checkbox keeps the
          // new value in every case.
          if (newValue instanceof Boolean) {
            _analyticsTracker.setPrivacyStatus((Boolean) newValue);
          }
          return true;
        }
      });
    }

    // Push Notifications
    if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
      // Here we use the users push opt in
      _pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
      // The push switch is shown only outside preview and when push is enabled; as with analytics,
      // a Boolean change updates the push service's user opt-in.
      _pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          if (newValue instanceof Boolean) {
            _pushService.setUserPushOptIn((Boolean) newValue);
          }
          return true;
        }
      });
    } else {
      _generalPreferenceGroup.removePreference(_pushEnabledPreference);
    }

    // Storage location and metered download are hidden
    _generalPreferenceGroup.removePreference(_storageLocationPreference);

    _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

    // Version control info
    String version = _deviceUtils.getMarketingVersion();
    String build = _deviceUtils.getClientVersion();

    // Both strings come from DeviceUtils and become the summaries of the version and build
    // entries.
    _versionPreference.setSummary(version);
    _buildPreference.setSummary(build);

    // Development options
    _configServiceListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
    _publicationIdListPreference = (ChromeListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

    // Both developer list preferences are looked up and then removed from the general category,
    // but their references are still passed to registerViews below.
    _generalPreferenceGroup.removePreference(_configServiceListPreference);

    _generalPreferenceGroup.removePreference(_publicationIdListPreference);

    // If the removals above leave the general category with no children, its header is removed
    // from the main screen as well.
    if (_generalPreferenceGroup.getPreferenceCount() == 0)
      _mainPreferenceScreen.removePreference(_generalPreferenceGroup);

    // Every wired preference and both categories go to the chrome customization under SETTINGS,
    // including ones already removed from the screen.
    _chromeCustomization.registerViews(ChromeViewType.SETTINGS, _privacyPolicyPreference,
            _acknowledgementPreference,     _versionPreference, _buildPreference,
            _meteredDownloadPreference, _analyticsEnabledPreference, _pushEnabledPreference,
        _configServiceListPreference, _publicationIdListPreference, _generalPreferenceGroup, _aboutPreferenceGroup);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!_alreadyCustomized)
    {
      // getView() returns the created view only after onCreateView, which is why this styling
      // waits for onStart instead of running in onCreate.
      _chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());

      // Add the Divider Color to the ListView

      ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

      // Without a style descriptor or a primary colour, the default dividers stay; the null check
      // on primaryColor also protects its unboxing into ColorDrawable.
      if (ccsd != null && ccsd.primaryColor != null)
      {
        ListView preferenceList = (ListView) getView().findViewById(android.R.id.list);

        preferenceList.setDivider(new ColorDrawable(ccsd.primaryColor));

        preferenceList.setDividerHeight(DIVIDER_HEIGHT);

        preferenceList.setFooterDividersEnabled(true);
      }

      _alreadyCustomized = true;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // By this point the fragment is attached, so refreshUi passes its isAdded check and can read
    // resources.
    refreshUi();
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Only the storage location entry is handled here; the tag lookup stops a second selector
    // dialog from opening on a repeated tap.
    if (preference == _storageLocationPreference) {
      // show the dialog unless it is already showing
      if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
        StorageSelectorFragment fragment = new StorageSelectorFragment();
        fragment.show(getFragmentManager(), "storageSelectorFragmentTag");

        // commit the transaction immediately so the tag lookup sees the fragment
        getFragmentManager().executePendingTransactions();
      }
    }
    // Returning false leaves normal handling to the framework for every preference, including the
    // storage one.
    return false;
  }

  //
  // Support methods
  //

  private void refreshUi() {
    // The signal handler can call this at any time, and when the fragment is not attached
    // getResources would throw IllegalStateException, so the update is skipped.
    if (!isAdded()) {
      return;
    }

    // Resolves the selected volume id to its StorageLocation; if that gives null, the summary and
    // enabled state are left as they were.
    StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
    if (selectedLocation != null) {
      if (selectedLocation.isInternal()) {
        _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
      } else if (selectedLocation.canWrite()) {
        // Writable external storage shows its total size, formatted from the two halves of the
        // pair that getReadableFileSize returns for getTotalBytes.
        _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.storage_location_external),
            _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first, _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
      } else {
        _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
      }

      List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
      // removeAll with a singleton null collection strips every null entry, so only real
      // directories are counted.
      viableDirs.removeAll(Collections.singleton(null));
      // The entry stays enabled if at least one directory remains or the current choice is not
      // internal; for example, with internal selected and only null entries, the size is 0 and
      // isInternal is true, so the entry is disabled.
      _storageLocationPreference.setEnabled((viableDirs.size() > 0 || !selectedLocation.isInternal()));
    }
  }
}
