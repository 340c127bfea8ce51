/*
 * Gives callers one injected object from which to get the socket listener, notification builders
 * and the NSD and notification system services, instead of building them directly. It holds no
 * state, so every call builds or looks up a fresh value from its arguments.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.support.v4.app.NotificationCompat;

import java.net.ServerSocket;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProofingUtils {
    @Inject
    public ProofingUtils() {
    }

    /**
     * Only builds the runnable; the caller runs it on its own thread and closes the socket to stop
     * it.
     */
    public MDnsSocketListenerRunnable createMDnsSocketListenerRunnable(ServerSocket serverSocket, String deviceName) {
        return new MDnsSocketListenerRunnable(serverSocket, deviceName);
    }

    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    public NsdManager getNsdManager(Context context) {
        return (NsdManager)context.getSystemService(Context.NSD_SERVICE);
    }

    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
