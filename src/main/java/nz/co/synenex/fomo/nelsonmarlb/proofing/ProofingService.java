/*
 * Keeps a foreground Android service running while proofing is enabled, and advertises it on the
 * local network. The static enableProofing and disableProofing methods track callers and send
 * ENABLE or DISABLE intents only when the caller set changes between empty and non-empty.
 * onStartCommand maps ENABLE to opening a server socket on a free port, handing it to a listener
 * runnable on the background executor, and registering that port over DNS-SD. DISABLE unregisters,
 * closes the socket and stops the service. The shared fields _registrationListener and
 * _serverSocket mark whether a session is running, and the progress actions redraw the one ongoing
 * notification.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public class ProofingService extends Service {
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = ProofingService.class.getCanonicalName();

    /**
     * The set uses weak keys, so holding a caller here does not keep that object alive.
     */
    private static final Set<Object> _enableProofingCallers =
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    static ProofingUtils _proofingUtils;

    private final String _deviceName;

    private NotificationCompat.Builder _notificationBuilder = null;

    private NsdManager.RegistrationListener _registrationListener = null;

    private ServerSocket _serverSocket = null;

    public ProofingService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Injection must happen first, because _deviceUtils is null until the application graph
        // fills it in.
        _deviceName = _deviceUtils.getDeviceReadableName();
    }

    /**
     * Proofing runs while at least one caller has it enabled: the first caller starts the service,
     * the last one to disable it stops it. Callers are held weakly.
     */
    public static void enableProofing(Object caller) {
        synchronized (_enableProofingCallers) {
            // The check runs before the add, so only the first caller sends ENABLE. For example, A
            // enables with the set empty, ENABLE is sent and the set is {A}; B enables and nothing
            // is sent.
            if (_enableProofingCallers.isEmpty()) {
                sendAction("dps.action.ENABLE_PROOFING");
            }
            _enableProofingCallers.add(caller);
        }
    }

    public static void disableProofing(Object caller) {
        synchronized (_enableProofingCallers) {
            // remove returns false for an unknown or already removed caller, so a repeated disable
            // cannot send a second DISABLE. Continuing the example, A leaves {B} and sends
            // nothing, then B leaves an empty set and sends DISABLE.
            if (_enableProofingCallers.remove(caller) && _enableProofingCallers.isEmpty()) {
                sendAction("dps.action.DISABLE_PROOFING");
            }
        }
    }

    private static void sendAction(String action) {
        Intent intent = new Intent(action);
        // Naming the component makes the intent explicit, so it reaches only this service.
        intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DpsLog.i(DpsLogCategory.PROOFING, "Proofing service %d created.", hashCode());

        // The builder is kept in a field so that later progress actions can rebuild and update the
        // same notification.
        _notificationBuilder = _proofingUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentTitle(getResources().getString(R.string.proofing_notification_title));
        _notificationBuilder.setContentText(getResources().getString(R.string.proofing_notification_subtext));
        _notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, ProofingActivity.class.getCanonicalName());
        _notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // The same notification id is passed to notify in onStartCommand, so progress updates
        // replace this notification rather than adding another.
        startForeground(40083, _notificationBuilder.build());
    }

    private void startMDnsService() {
        // A second ENABLE during a running session only logs a warning, leaving the existing
        // socket and registration in place.
        if (_registrationListener != null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Tried starting mDNS service before stopping previous service.");
            return;
        }

        try {
            // Port 0 lets the system pick any free port
            final ServerSocket serverSocket = new ServerSocket(0);
            // The socket is stored before registration so that stopMDnsService can close it. If
            // the ServerSocket constructor throws, both fields stay null.
            _serverSocket = serverSocket;
            final int localPort = serverSocket.getLocalPort();

            final Runnable runnable = _proofingUtils.createMDnsSocketListenerRunnable(serverSocket, _deviceName);
            // The runnable gets the bound socket and the readable device name, and runs on the
            // executor instead of the main thread.
            _executor.execute(runnable);

            // A non-null listener is what marks a session as started for both guards.
            _registrationListener = startMDnsService(localPort);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to start mDNS service");
        }
    }

    /**
     * Builds the advertisement with a fixed name, the HTTP-over-TCP type and the given port. The
     * registration outcome arrives later through callbacks that only log, so the returned listener
     * is stored even if registration fails.
     */
    private NsdManager.RegistrationListener startMDnsService(final int port) {
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("DPS Preflight");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(port);

        final NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(final NsdServiceInfo serviceInfo,
                                             final int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Registration Failed: %d", errorCode);
            }

            @Override
            public void onUnregistrationFailed(final NsdServiceInfo serviceInfo,
                                               final int errorCode) {
                DpsLog.e(DpsLogCategory.PROOFING, "Un-Registration Failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(final NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Registration Succeeded!");
            }

            @Override
            public void onServiceUnregistered(final NsdServiceInfo serviceInfo) {
                DpsLog.i(DpsLogCategory.PROOFING, "Un-Registration Succeeded!");
            }
        };

        final NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);

        return listener;
    }

    private void stopMDnsService() {
        if (_registrationListener == null) {
            DpsLog.w(DpsLogCategory.PROOFING, "Stopping mDNS service when a service was not started.");
            return;
        }

        final NsdManager nsdManager = _proofingUtils.getNsdManager(this);
        // Unregistering needs the same listener object that was passed to registerService, which
        // is why it is kept in a field.
        nsdManager.unregisterService(_registrationListener);

        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e, "Failed to close mDNS server socket");
            }
            _serverSocket = null;
        }

        // Clearing the listener re-arms the start guard, so a later ENABLE can open a fresh socket
        // and registration.
        _registrationListener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound. It is driven only by startService
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent is used without a null check. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing service %d received action %s", hashCode(), action);

        if ("dps.action.ENABLE_PROOFING".equals(action)) {
            startMDnsService();
        } else if ("dps.action.DISABLE_PROOFING".equals(action)) {
            stopMDnsService();
            // stopSelf ends this instance, so the next ENABLE creates a new one and runs onCreate
            // again.
            stopSelf();
        } else if ("dps.action.ENABLE_PROOFING_PROGRESS".equals(action)) {
            // With max and progress both 0, true shows an indeterminate bar. The DISABLE branch
            // passes false, which removes the bar.
            _notificationBuilder.setProgress(0, 0, true);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else if ("dps.action.DISABLE_PROOFING_PROGRESS".equals(action)) {
            _notificationBuilder.setProgress(0, 0, false);
            NotificationManager notificationManager = _proofingUtils.getNotificationManager(this);
            notificationManager.notify(40083, _notificationBuilder.build());
        } else {
            DpsLog.e(DpsLogCategory.PROOFING, "Unhandled intent action: %s", action);
        }

        // A killed service is not recreated. Proofing resumes only when a new intent is sent.
        return Service.START_NOT_STICKY;
    }
}
