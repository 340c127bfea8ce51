/*
 * Holds the system notification manager, which is looked up once from the application context when
 * the singleton is built.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;

@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        // MainApplication.getAppContext must already return a context when this constructor runs.
        _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
