package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * The NetworkUtils class allows class owners to monitor broadcasts providing
 * details of network state changes.
 *
 * The monitor owns the underlying Android network state change BroadcastReceiver
 * and registers and deregisters it automatically as the class is used.
 * Broadcast notifications are de-duplicated before being sent to the provided
 * Listeners.
 *
 * The monitor is threadsafe and guarantees that changes are sent in correct
 * order.
 */
@Singleton
public class NetworkUtils {

    // Whether the network is connected.
    private boolean _isConnected = false;

    /**
     * Fetched lazily on the first updateNetworkInfo call and reused afterwards; only used to read
     * whether the active network is metered for the log line.
     */
    private ConnectivityManager _connectivityManager;

    // NetworkInfo of current network interface.
    private NetworkInfo _networkInfo = null;

    // Set of Objects that need to monitor network state.
    private final Set<Object> _networkMonitors = new HashSet<>();
    
    /**
     * Listeners receive a PropertyChange holding the previous and the new NetworkInfo each time
     * the observed state differs.
     */
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    @SuppressWarnings("FieldCanBeLocal")
    private Context _context;

    @Inject
    public NetworkUtils(SignalFactory signalFactory,
                        Application app) {
        // The Application context outlives every Activity, so holding it here keeps no Activity
        // alive.
        this._context = app;
        /*
         * Monitor network state changes whenever an Activity is resumed.
         *
         * The network state change BroadcastReceiver is registered
         * if needed and a corresponding call to stop monitoring is
         * made when the Activity is paused.
         */
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity){

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resumed Activity counts as a monitor; the first one registers the receiver.
                NetworkUtils.this.monitorNetworkState(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Pausing removes the Activity as a monitor, so the receiver is released once no
                // Activity is in the foreground and nothing else is monitoring.
                NetworkUtils.this.stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityStopped(Activity activity){

            }

            @Override
            public void onActivityDestroyed(Activity activity){

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState){

            }
        });
        _networkChangedSignal = signalFactory.createSignal();
    }

    // BroadcastReceiver called by the system when connectivity changes.
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the active network again rather than relying on the broadcast extras, so the
            // state passed on is always the current one.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    /**
     * Monitor network state changes, starting with a check of the current
     * network state.
     * <p>
     * The network BroadcastReceiver is registered if needed.
     */
    public synchronized void monitorNetworkState(Object monitor) {
        // The receiver is registered only on the transition from no monitors to one, so repeated
        // calls never register it twice. The current state is read straight away so that isOnline
        // is correct before any broadcast arrives.
        if (_networkMonitors.isEmpty()) {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }
        // The monitors are held in a set, so adding the same object twice counts once and needs
        // only one matching stop call.
        if (_networkMonitors.add(monitor))
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", monitor);
    }

    /**
     * Stop monitoring network state changes.
     *
     * The network BroadcastReceiver is unregistered if no other
     * subscribers remain.
     */
    public synchronized void stopMonitoringNetworkState(Object monitor) {
        // This check runs before the removal so the receiver is unregistered only when the caller
        // is the last remaining monitor. An object that was never added leaves the receiver
        // registered.
        if ((_networkMonitors.size() == 1) && (_networkMonitors.contains(monitor))) {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }
        if (_networkMonitors.remove(monitor)) {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", monitor);
        }
    }

    /**
     * Fetches and updates the current network state.
     *
     * Should normally be triggered automatically by the broadcast
     * of CONNECTIVITY_CHANGE messages by the system.
     */
    public void updateNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    /**
     * Compares parameter networkInfo against the stored _networkInfo object
     * and notifies Listeners if the network state has changed.
     *
     * A difference in any compared network property or in connectivity
     * is considered to be a network state change.
     *
     * Called from the onReceive method to process updated network state.
     * Also called internally by this class to force processing of the current
     * network state.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {

        // Deferred until first use and then cached for later calls.
        if (_connectivityManager == null)
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // keep a current and a previous copy of the network info object
        // so we can send both to our Listeners
        NetworkInfo previousNetworkInfo;
        boolean networkChanged = false;

        // Captured before _networkInfo is overwritten so listeners can see both the old and the
        // new state.
        previousNetworkInfo = _networkInfo;

        // determine if network state has changed
        // i.e. from offline to online
        // (compare all networkInfo properties just to be thorough)
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {

            networkChanged = true;

            // copy new network info into internal object
            _networkInfo = networkInfo;

            // A null NetworkInfo means there is no active network, which counts as disconnected.
            _isConnected = (_networkInfo != null) && _networkInfo.isConnected();
        } // else if there is unchanged network info, check if connectivity has changed
        else if ((_networkInfo != null) && _networkInfo.isConnected() != _isConnected) {
            networkChanged = true;
            _isConnected = _networkInfo.isConnected();
        }

        // Alert registered Listeners (in other classes) of changed Network status
        if (networkChanged) {
            if (_networkInfo != null) {
            	DpsLog.d(DpsLogCategory.UTILS, "Network: %s", MoreObjects.toStringHelper(_networkInfo)
            			.add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                .toString());
            }
            else {
            	DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // The change carries the previous and current NetworkInfo; either may be null when
            // going offline or coming online.
            PropertyChange<NetworkUtils> chg = new PropertyChange<>(this, null,
                    previousNetworkInfo, _networkInfo, NetworkUtils.this);
            // Dispatch happens while the lock is held, so notifications follow the order in which
            // updates were processed.
            _networkChangedSignal.dispatch(chg);
        }
    }

    /**
     * Returns true if there is a network connectivity.
     */
    public synchronized boolean isOnline() {
        // With at least one monitor the receiver keeps _isConnected up to date, so the cached
        // value is returned.
        if (!_networkMonitors.isEmpty()) {
            return _isConnected;
        } else {
            // if we're not monitoring network broadcasts then just fetch
            // the current network state (but don't keep it in memory)
            ConnectivityManager check = (ConnectivityManager)
                    MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = check.getActiveNetworkInfo();
            // A null active network is reported as offline.
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Subscribers receive changes only while at least one monitor keeps the receiver registered.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Compares two networkInfo objects by deeply comparing their relevant properties.
     *
     * @param networkInfo the first networkInfo object.
     * @param other the second networkInfo object.
     * @return whether they are equal.
     */
    boolean areNetworkInfosEqual(NetworkInfo networkInfo, NetworkInfo other) {
        boolean equal = true;
        // The same reference, including both null, counts as equal. Exactly one null counts as
        // different.
        if (networkInfo != other) {
            if (networkInfo == null || other == null) {
                equal = false;
            } else {
                // isConnected is not compared here; updateNetworkInfo checks it separately.
                if (!Objects.equal (networkInfo.getType(), other.getType()) ||
                    !Objects.equal (networkInfo.getSubtype(), other.getSubtype()) ||
                    !Objects.equal (networkInfo.getState(), other.getState()) ||
                    !Objects.equal (networkInfo.getDetailedState(), other.getDetailedState()) ||
                    !Objects.equal (networkInfo.isAvailable(), other.isAvailable()) ||
                    !Objects.equal (networkInfo.isFailover(), other.isFailover()) ||
                    !Objects.equal (networkInfo.isRoaming(), other.isRoaming()) ||
                    !Objects.equal (networkInfo.getExtraInfo(), other.getExtraInfo()) ||
                    !Objects.equal (networkInfo.getReason(), other.getReason())) {
                    equal = false;
                }
            }
        }
        return equal;
    }

}
