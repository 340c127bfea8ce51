/*
 * Keeps an ongoing foreground notification that lists which test settings are switched on, and
 * changes those settings in response to start intents. A start intent whose action equals a
 * setting's constant name either stores the boolean parsed from the intent's data or toggles the
 * stored value when no data is given. After every command the notification is rebuilt from all
 * enabled settings, and when none are enabled the service stops itself with the latest start id.
 * updateTestServiceNotification starts the service with no action, which only refreshes the
 * notification.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

public class TestService extends Service
{
    /**
     * Filled by the injection in the constructor; each setting is read and written under its key
     * from TestSetting.name.
     */
    @Inject
    PreferencesService _preferencesService;

    private NotificationCompat.Builder    _notificationBuilder  = null;

    /**
     * Start id of the most recent onStartCommand, or 0 before any has arrived; stopSelf(int) only
     * stops the service if this id is still the latest one.
     */
    private int                           _lastStartId          = 0;

    public TestService()
    {
        super();
        // Injection runs here, before onCreate, so the preferences are ready when onCreate calls
        // updateNotification.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public static void updateTestServiceNotification()
    {
        Intent service = new Intent();
        // Explicit intent by class name with no action or data, so onStartCommand logs it as
        // unhandled and just rebuilds the notification.
        service.setClassName(MainApplication.getAppContext().getPackageName(), TestService.class.getCanonicalName());
        MainApplication.getApplication().startService(service);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        DpsLog.i(DpsLogCategory.TEST, "Test service %d created.", hashCode());

        _notificationBuilder = new NotificationCompat.Builder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        _notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        _notificationBuilder.setTicker("");

        // Does not stop the service here, as no start id has been delivered yet; startForeground
        // still runs afterwards with the same builder.
        updateNotification();

        // Uses the same id as notify in updateNotification, so the foreground notification and
        // later updates replace each other rather than stacking.
        startForeground(7357, _notificationBuilder.build());
    }

    private void updateNotification()
    {
        final List<String> enabledSettings = new ArrayList<String>();

        // Collected in enum declaration order, which sets the order shown in the notification.
        for (TestSetting testSetting : TestSetting.values())
        {
            if (_preferencesService.getBoolean(testSetting.name, false))
            {
                enabledSettings.add(testSetting.toString());
            }
        }

        if (enabledSettings.isEmpty())
        {
            DpsLog.i(DpsLogCategory.TEST, "Test service action data is empty. Removing notification.");
            stopSelf(_lastStartId);
        }
        else
        {
            final NotificationCompat.InboxStyle testInbox = new NotificationCompat.InboxStyle();
            testInbox.setSummaryText("Test Settings");
            _notificationBuilder.setContentText("Swipe Down...");
            // The first enabled setting becomes the title and the rest become inbox lines; with
            // three enabled, the title is the first, the inbox holds two lines and the number is
            // 3.
            _notificationBuilder.setContentTitle(enabledSettings.get(0));

            for (int i = 1; i < enabledSettings.size(); i++)
            {
                testInbox.addLine(enabledSettings.get(i));
            }

            _notificationBuilder.setStyle(testInbox);
            _notificationBuilder.setNumber(enabledSettings.size());

            Intent resultIntent = new Intent();
            resultIntent.setClassName(MainApplication.getAppContext().getPackageName(), TestActivity.class.getCanonicalName());
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            _notificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(7357, _notificationBuilder.build());
        }
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions are compared with the enum constant name, such as "FILL_SCREEN", while
        // preferences use the key, such as "EnableArticleFillScreen".
        String action = intent.getAction();
        String data = intent.getDataString();
        DpsLog.i(DpsLogCategory.TEST, "TestService action \"%s\", data \"%s\"", action, data);

        boolean handled = false;

        for (TestSetting testSetting : TestSetting.values())
        {
            if (testSetting.toString().equals(action))
            {
                boolean current = _preferencesService.getBoolean(testSetting.name, false);
                // Boolean.parseBoolean is true only for "true" in any case, so any other data
                // string stores false; no data toggles the current value.
                boolean newValue = (data != null) ? Boolean.parseBoolean(data) : !current;

                _preferencesService.setBoolean(testSetting.name, newValue);
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            DpsLog.i(DpsLogCategory.TEST, "Unhandled setting \"%s\"", action);
        }

        // Recorded before updateNotification so that a stop there refers to this start.
        _lastStartId = startId;
        updateNotification();

        // The service is not recreated with a null intent after being killed; it only runs again
        // on a new start.
        return START_NOT_STICKY;
    }
}
