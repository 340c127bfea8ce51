package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;

/**
 * Notification and intent helpers for pinning: the ongoing notification of PinNotificationService
 * and the swipeable one that tells how a pin ended.
 */
@Singleton
public class PinUtils
{
    private static final String NOTIFICATION_CHANNEL_ID = "pinning";

    /**
     * Swipeable notifications are tagged with the collection id under this one id.
     */
    private static final int SWIPEABLE_NOTIFICATION_ID = 112;

    private final Context _context;

    @Inject
    public PinUtils(final Context context)
    {
        _context = context;
    }

    /**
     * Only content that no longer exists on the server stops a pin for good; network, space and
     * other failures are worth retrying.
     */
    public boolean isRecoverableException(final DistributionException exception)
    {
        // Only NOT_FOUND stops the pin for good. Every other error code, including a lack of
        // space, counts as recoverable.
        return exception.getErrorCode() != ViewerExceptionCode.NOT_FOUND;
    }

    public NotificationManager getNotificationManager(final Context context)
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The channel is created the first time it is
        // looked up, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)
        {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.pin_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return notificationManager;
    }

    public NotificationCompat.Builder createNotificationBuilder(final Context context)
    {
        // Makes sure the channel exists before anything is posted on it.
        getNotificationManager(context);
        // Below Android O the channel id is ignored.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
    }

    /**
     * Sends the action to the pin notification service, starting it if needed. The service goes
     * to the foreground as soon as it is created.
     */
    public void sendServiceAction(final String action, final String packageName, final String className)
    {
        final Intent intent = new Intent(action);
        intent.setClassName(packageName, className);
        try
        {
            // On newer Android versions, starting a foreground service from the background can be
            // refused with an IllegalStateException. The action is then dropped and only logged.
            ContextCompat.startForegroundService(_context, intent);
        }
        catch (IllegalStateException e)
        {
            DpsLog.w(DpsLogCategory.PINNING, e, "Could not send %s to the pin notification service", action);
        }
    }

    /**
     * A NAVTO intent that opens the collection; the caller sets its target class.
     */
    public Intent getNavToIntent(final Collection collection)
    {
        final Intent intent = new Intent("dps.action.NAVTO");
        // The name is encoded so that characters such as slashes or spaces stay within one path
        // segment.
        intent.setData(Uri.parse("navto://collection/" + Uri.encode(collection.getName())));
        return intent;
    }

    /**
     * Shows a notification the user can swipe away, telling how the pin of the collection ended.
     * Tapping it opens the collection.
     */
    public void showSwipeableDownloadNotification(final Collection collection, final String message)
    {
        final Intent intent = getNavToIntent(collection);
        intent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        // FLAG_IMMUTABLE exists only from API 23 on. Newer versions require the mutability to be
        // stated.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        // The request code comes from the collection id's hash code, to tell apart the pending
        // intents of different collections.
        final NotificationCompat.Builder builder = createNotificationBuilder(_context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(collection.getTitle())
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(_context, collection.getId().hashCode(), intent, flags));
        // Tagging with the collection id keeps one notification per collection. A later result for
        // the same collection replaces the earlier one.
        getNotificationManager(_context).notify(collection.getId(), SWIPEABLE_NOTIFICATION_ID, builder.build());
    }

    public void dismissSwipeableDownloadNotification(final Collection collection)
    {
        // This uses the same tag and id as the show call, so only this collection's notification
        // goes.
        getNotificationManager(_context).cancel(collection.getId(), SWIPEABLE_NOTIFICATION_ID);
    }
}
