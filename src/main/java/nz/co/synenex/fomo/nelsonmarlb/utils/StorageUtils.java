/*
 * Tracks the storage locations the app can write to and the user's selected location, keeping the
 * selected id and capacity in the private "StoragePrefs" preferences. The constructor subscribes
 * to activity resume and pause signals: on resume a receiver for media broadcasts is registered
 * and the location list is rebuilt, and on pause the receiver is unregistered. Every rebuild, and
 * every change of the "selectedStorageId" preference, dispatches the storage-changed signal with a
 * null payload. The list is built lazily from the app's primary external files directory, the
 * secondary storage directories named in environment variables and, if still missing, the selected
 * id. The @Inject fields are set only after the constructor returns, so the constructor must not
 * touch them.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Storage utilities: tracks the available storage locations, the selected one and its
 * capacity, and the image loader cache directories.
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until the first rebuild; after that the same list instance is cleared and refilled, so
     * a list returned by getLocations changes under the caller on each rebuild.
     */
    private List<StorageLocation> _locations = null;
    /**
     * Cached selected id; null means it has not been read from the preferences yet, or was last
     * set to null.
     */
    private String _selectedId = null;
    /**
     * Cached selected capacity; null means not read yet, as with the id above.
     */
    private Long _selectedCapacity = null;
    private SharedPreferences _sharedPreferences = null;
    /**
     * Any matching media broadcast triggers a full rebuild of the location list.
     */
    private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            refreshLocations();
        }
    };
    /**
     * Starts watching media broadcasts for the resumed activity and rebuilds the list.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            monitorStorage(data);
        }
    };
    /**
     * Stops watching media broadcasts for the paused activity.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            stopMonitoringStorage(data);
        }
    };
    /**
     * Dispatched with null after each rebuild and each change of the stored selected id.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    /**
     * Set by injection after construction; refreshLocations and getExternalStorageDirs depend on
     * these three fields.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject FileUtils _fileUtils;
    @Inject StorageLocationFactory _storageLocationFactory;

    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
            BackgroundExecutor backgroundExecutor, SignalFactory signalFactory,
            ActivityLifecycleService activityLifecycleService) {
        // Hooks storage monitoring to the activity lifecycle, so broadcasts are received only
        // while an activity is resumed.
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs",
            Activity.MODE_PRIVATE);
        // Registers for preference changes so that a write of the selected id reaches
        // onSharedPreferenceChanged.
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        _storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the selected id raises the signal; a change of the stored capacity does not.
        if (key.equals("selectedStorageId")) {
            _storageChangedSignal.dispatch(null);
        }
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    /**
     * Writes only when the value differs from the cached one, e.g. cached "internal" and a call
     * with "internal" does nothing. A null value removes the key, so the next getter call reads
     * the "internal" default. The asynchronous apply then reaches the preference listener, which
     * dispatches the storage-changed signal.
     */
    public void setSelectedLocationVolumeId(String value) {
        if (_selectedId == null || ! _selectedId.equals(value)) {
            _selectedId = value;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (value != null) {
                editor.putString("selectedStorageId", value);
            } else {
                editor.remove("selectedStorageId");
            }
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId() {
        if (_selectedId == null) {
            // With no stored id this defaults to "internal".
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }

    /**
     * Same write rule as the id: only on a change, and null removes the stored key.
     */
    public void setSelectedLocationCapacity(Long newValue) {
        if (_selectedCapacity == null || ! _selectedCapacity.equals(newValue)) {
            _selectedCapacity = newValue;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            if (newValue != null) {
                editor.putLong("selectedStorageCapacity", newValue);
            } else {
                editor.remove("selectedStorageCapacity");
            }
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity() {
        if (_selectedCapacity == null) {
            // With no stored capacity this defaults to 0, which the method returns unboxed.
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0L);
        }
        return _selectedCapacity;
    }

    /**
     * Builds the list on first use; synchronized with refreshLocations so readers do not see a
     * half-built list.
     */
    public synchronized List<StorageLocation> getLocations() {
        if (_locations == null) {
            refreshLocations();
        }
        return _locations;
    }

    /**
     * Returns the first location whose volume id equals the argument (a null id matches a null
     * volume id) or null when none does. Within refreshLocations the list is already non-null, so
     * this call does not start a nested rebuild.
     */
    public synchronized StorageLocation getLocation(String volumeId) {
        StorageLocation location = null;
        for (StorageLocation l : getLocations()) {
            if (Objects.equal(l.getVolumeId(), volumeId)) {
                return l;
            }
        }
        return location;
    }

    /**
     * Returns the app's directory (<code>Android/data/&lt;application id&gt;/&lt;folderName&gt;</code>)
     * on each secondary storage listed in the SECONDARY_STORAGE and EXTERNAL_STORAGE2 environment
     * variables. An entry is null where the directory isn't writable or the user isn't the
     * primary user. <code>folderName</code> defaults to "files".
     */
    public List<File> getExternalStorageDirs(String folderName) {
        // A null folder name falls back to "files".
        String filesFolderName;
        if (folderName != null) {
            filesFolderName = folderName;
        } else {
            filesFolderName = "files";
        }
        List<String> storageStrs         = new ArrayList<>();
        List<File>   externalStorageDirs = new ArrayList<>();
        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
        String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (! Strings.isNullOrEmpty(secondaryStoragesStr)) {
            // SECONDARY_STORAGE may hold several paths joined by File.pathSeparator, e.g. "/a:/b"
            // yields two entries, while EXTERNAL_STORAGE2 is taken as one path.
            storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
        }
        if (! Strings.isNullOrEmpty(externalStorage2Str)) {
            storageStrs.add(externalStorage2Str);
        }
        // Add the trailing directories to our external storage(s)
        for (String storageStr : storageStrs) {
            // Builds <storage>/Android/data/<application id>/<folder> and creates it if it is
            // missing, so even a directory that is not used may be created here.
            File dir = _fileUtils.createFile(storageStr);
            dir = _fileUtils.buildPath(dir, "Android", "data", _deviceUtils.getApplicationId(), filesFolderName);
            dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
            // A null entry stands in for an unusable path, so the result has exactly one entry per
            // listed path, in the same order.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
                externalStorageDirs.add(dir);
            } else {
                externalStorageDirs.add(null);
            }
        }
        return externalStorageDirs;
    }

    /**
     * Collects candidate "uil-images" directories in this order: the internal cache, the primary
     * external cache, existing secondary "cache" directories and a fixed path under /data/data.
     * The "uil-images" subdirectories are neither checked nor created; only their parent cache
     * directories are checked or built.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
        List<File> dirs = new ArrayList<>();
        File appCacheDir = MainApplication.getAppContext().getCacheDir();
        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if (appCacheDir != null) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal storage cache directory: %s", appCacheDir.toString());
            dirs.add(new File(appCacheDir, "uil-images"));
        }

        // Each secondary path goes through ensureDirExists here, and the results are then kept
        // only if they exist as directories.
        List<File> externalCacheDirectories = getExternalStorageDirs("cache");
        for (File extCacheDir : externalCacheDirectories) {
            if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
                dirs.add(new File(extCacheDir, "uil-images"));
            }
        }

        // Fallback cache path, added only when it exists as a directory.
        File worstCaseCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");
        if (worstCaseCacheDir != null && worstCaseCacheDir.exists() && worstCaseCacheDir.isDirectory()) {
            DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", worstCaseCacheDir.toString());
            dirs.add(new File(worstCaseCacheDir, "uil-images"));
        }
        return dirs;
    }

    // Private methods
    private void monitorStorage(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry file: URIs, and a filter that names no data scheme would not
        // match intents that carry data.
        filter.addDataScheme("file");

        context.registerReceiver(_storageReceiver, filter);
        // Rebuilds on each resume so that storage changes made while the app was paused are picked
        // up.
        refreshLocations();
    }

    private void stopMonitoringStorage(Context context) {
        try {
            // Unregistering a receiver that this context never registered throws
            // IllegalArgumentException, which is ignored here.
            context.unregisterReceiver(_storageReceiver);
        } catch(IllegalArgumentException ignored) {}
    }

    private synchronized void refreshLocations() {
        if (_locations == null) {
            _locations = new ArrayList<StorageLocation>();
        }
        // Clears the existing list in place instead of replacing it, so the instance stays the
        // same across rebuilds.
        _locations.clear();
        // The primary external files directory; null when that storage is not available, in which
        // case no entry is added for it.
        File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (internalStorageDir != null) {
            _locations.add(_storageLocationFactory.createStorageLocation(internalStorageDir));
        }
        List<File> externalStorageDirs = getExternalStorageDirs(null);
        for (File dir : externalStorageDirs) {
            if (dir == null) {
                continue;
            }
            StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
            // The factory may return null for a directory, and such entries are skipped.
            if (location != null) {
                _locations.add(location);
            }
        }

        // Add currently selected storage location if it hasn't already been retrieved
        String id = getSelectedLocationVolumeId();
        if (getLocation(id) == null) {
            // Ensures the selected location always appears, even when it is not mounted, built
            // from its id and the stored capacity.
            _locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
        }
        _storageChangedSignal.dispatch(null);
    }
}
