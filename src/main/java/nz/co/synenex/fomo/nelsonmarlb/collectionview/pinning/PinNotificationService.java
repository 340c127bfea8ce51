/*
 * Runs a foreground service that keeps one ongoing notification in step with the collection at the
 * top of PinManager's pin stack. Other code drives it through the static helpers, which send
 * UPDATE_PIN_DISPLAY or UPDATE_PIN_PROGRESS actions addressed by package and class name.
 * onStartCommand routes these either to updateOperation, which refreshes the title, tap target,
 * pending-collection list and progress, or to updateProgress, which refreshes progress alone. Both
 * compare against cached fields and post a new notification only when something changed. When
 * nothing is left to pin, or the top operation is completed, cancelled or failed, the service
 * stops itself. A NAVTO action hands its data URI to a CollectionActivity.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;

public class PinNotificationService extends Service
{
    /**
     * One fixed id is shared by startForeground and every notify call, so each update replaces the
     * same notification instead of adding another.
     */
    private static final int PIN_NOTIFICATION_ID = 111;
    /**
     * Read once when the class loads, which needs the application context to exist by then.
     * Together with the canonical class name, it addresses intents to this service.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();
    private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
    /**
     * Caps how many other pending titles the expanded notification lists; see the worked example
     * in updateOperation.
     */
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;

    @Inject PinManager _pinManager;
    /**
     * Static so the static helpers can send actions without a service instance. It is set by
     * static injection, not by the constructor's member injection.
     */
    @Inject static PinUtils _pinUtils;

    private NotificationCompat.Builder _notificationBuilder = null;
    private String _title = null;
    /**
     * -1 in both fields marks an indeterminate bar. Because they start at 0, the first update with
     * no progress still counts as a change.
     */
    private long _maxProgress = 0;
    private long _currentProgress = 0;
    /**
     * The titles last shown, in stack order. It stays null until the first update, which forces
     * the list to be built.
     */
    private List<String> _pendingCollections = null;

    public PinNotificationService()
    {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", hashCode());
        // The builder lives as long as the service and is changed in place, so each later build()
        // carries every setting made here plus the latest title, style and progress.
        _notificationBuilder = _pinUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);

        // Show the full notification on the lock screen
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // "progress" is the platform's notification category for a long-running operation.
        _notificationBuilder.setCategory("progress");

        // Low priority
        _notificationBuilder.setPriority(-1);

        // This looks like the downloading icon
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setTicker("");
        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);
        // The first update fills the title, list and progress before startForeground shows the
        // notification. If nothing is left to pin, it has already called stopSelf.
        updateOperation();
        startForeground(PIN_NOTIFICATION_ID, _notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    public static void updateNotificationDisplay()
    {
        // Both helpers only send an action; the work happens when onStartCommand receives it.
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    public static void updateNotificationProgress()
    {
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", hashCode(), action);
        if("dps.action.UPDATE_PIN_DISPLAY".equals(action))
            updateOperation();
        else if("dps.action.UPDATE_PIN_PROGRESS".equals(action))
            updateProgress();
        else if("dps.action.NAVTO".equals(action))
        {
            Uri navtoUri = intent.getData();
            DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", navtoUri);
            // If a CollectionActivity is in front, the URI is handed to it directly instead of
            // starting another activity.
            Activity activity = MainApplication.getCurrentActivity();
            if (activity instanceof CollectionActivity)
            {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity)activity).navigateTo(navtoUri);
            }
            else
            {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                Intent startIntent = new Intent(this, CollectionActivity.class);
                startIntent.setAction("dps.action.NAVTO");
                startIntent.setData(navtoUri);
                // A service context needs NEW_TASK to start an activity. With it, CLEAR_TASK
                // clears the existing task first, and NO_ANIMATION skips the transition.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(startIntent);
            }


        }
        else
            DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);

        // Not sticky: if the system kills the service, it is not restarted until a new action
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Rebuilds the whole notification from PinManager's top entry, and stops the service when
     * there is nothing left to show.
     */
    private void updateOperation()
    {
        // Update the notification to account for the collection at the top of the pinning stack
        PinManager.CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();

        if(collectionToPin == null || operation == null)
        {
            // Clearing _title makes the next update that has a collection set up the title and tap
            // target again.
            _title = null;
            stopSelf();
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
        }
        else
        {
            boolean notificationChanged = false;
            OperationState state = operation.getState();
            switch (state)
            {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    // Stopping the service also takes down its foreground notification.
                    stopSelf();
                    break;
                }
                default:
                {
                    // A null title becomes "", which still differs from a null _title, so a
                    // collection without a title sets up the notification once.
                    String title = collectionToPin.collection.getTitle() == null ? "" : collectionToPin.collection.getTitle();
                    if(!title.equals(_title))
                    {
                        Intent intent = _pinUtils.getNavToIntent(collectionToPin.collection);
                        intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
                        // Setting the class name routes a tap back to this service as a start
                        // command instead of opening an activity directly.
                        _notificationBuilder.setContentIntent(PendingIntent.getService(this, 0, intent, 0));
                        _title = title;
                        _notificationBuilder.setContentTitle(title);
                        notificationChanged = true;
                    }

                    // We only need to update this list if it has changed
                    Stack<PinManager.CollectionToPin> pendingCollectionsClone = _pinManager.getPendingCollectionsClone();
                    boolean needToUpdatePendingCollectionsList = false;
                    // A size difference alone forces a rebuild, for example 3 cached titles
                    // against a stack of 4.
                    if(_pendingCollections == null || pendingCollectionsClone.size() != _pendingCollections.size())
                        needToUpdatePendingCollectionsList = true;
                    else
                    {
                        // If sizes are the same, we should update the pending collections if any are different
                        for(int i = 0; i < pendingCollectionsClone.size(); i++)
                        {
                            // TextUtils.equals counts two null titles as equal. The loop does not
                            // stop at the first difference, but the result is the same.
                            if(!TextUtils.equals(_pendingCollections.get(i), pendingCollectionsClone.get(i).collection.getTitle()))
                            {
                                needToUpdatePendingCollectionsList = true;
                            }
                        }
                    }
                    if(needToUpdatePendingCollectionsList)
                    {
                        // The cache stores titles rather than entries, so a renamed entry in the
                        // same position also triggers a rebuild.
                        _pendingCollections = new ArrayList<>();
                        for(PinManager.CollectionToPin cte : pendingCollectionsClone)
                            _pendingCollections.add(cte.collection.getTitle());
                        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                        // Only list the other collections if more than one is pending
                        if(_pendingCollections.size() > 1)
                        {
                            style.setSummaryText(NOTIFICATION_SUBTEXT);

                            // The loop lists index n-2 down to startIndex and leaves out the last
                            // index n-1, which is the top of a java.util.Stack. With n = 3,
                            // startIndex is 0 and indexes 1 and 0 are shown. With n = 6,
                            // startIndex is 1, indexes 4 to 1 are shown, and index 0 is added
                            // below them. With n = 8, startIndex is 3, indexes 6 to 3 are shown,
                            // followed by "...".
                            int startIndex = Math.max(0, _pendingCollections.size() - 1 - MAX_LARGE_NOTIFICATION_LINES);
                            for(int i = _pendingCollections.size() - 2; i >= startIndex; i--)
                            {
                                String collectionTitle = _pendingCollections.get(i);
                                style.addLine(collectionTitle);
                            }

                            // If only one item is left over, show it instead of the ellipsis
                            if (startIndex == 1)
                                style.addLine(_pendingCollections.get(0));
                            else if (startIndex > 1)
                                style.addLine("...");
                        }

                        // A new style replaces the previous one each time the list changes.
                        _notificationBuilder.setStyle(style);
                        if(_pendingCollections.size() > 1)
                        {
                            // The count covers every pending collection, top included, and is 0
                            // when one or none is pending.
                            _notificationBuilder.setNumber(_pendingCollections.size());
                        }
                        else
                        {
                            _notificationBuilder.setNumber(0);
                        }

                        notificationChanged = true;
                    }
                    // Progress is checked on every update, so a title or list change and a
                    // progress change go out in one notify.
                    if (updateProgress(operation))
                        notificationChanged = true;

                    if (notificationChanged)
                    {
                        _pinUtils.dismissSwipeableDownloadNotification(collectionToPin.collection);
                        NotificationManager mNotifyMgr = _pinUtils.getNotificationManager(this);
                        // Posting with the same id updates the foreground notification in place.
                        mNotifyMgr.notify(PIN_NOTIFICATION_ID, _notificationBuilder.build());
                        DpsLog.d(DpsLogCategory.PINNING,
                                "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"",
                                title, state);
                    }
                    break;
                }

            }
        }
    }

    /**
     * Handles progress-only actions: the same stop rules as updateOperation apply, but only the
     * progress bar is touched, and it is posted only if it changed.
     */
    private void updateProgress()
    {
        PinManager.CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();
        if (collectionToPin == null || operation == null)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
        }
        else
        {
            OperationState state = operation.getState();
            switch (state)
            {
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;
                default:
                    if(updateProgress(operation))
                    {
                        NotificationManager mNotifyMgr = _pinUtils.getNotificationManager(this);
                        mNotifyMgr.notify(PIN_NOTIFICATION_ID, _notificationBuilder.build());
                    }
            }
        }
    }

    /**
     * Returns true when the bar changed. Null progress gives an indeterminate bar unless the
     * operation has FAILED, and the -1 pair makes that switch happen once. For example, a cached
     * 40/100 followed by null progress becomes -1/-1 and reports a change, and a second null
     * reports none.
     */
    private boolean updateProgress(PinCollectionOperationList operation)
    {
        boolean changed = false;
        OperationProgress progress = operation.getProgress();
        if(progress == null)
        {
            if(operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1))
            {
                changed = true;
                _maxProgress = _currentProgress = -1;
                _notificationBuilder.setProgress(0, 0, true);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s",
                        operation.getState());
            }
        }
        else
        {
            long maxProgress = progress.getMaxProgress();
            long currentProgress = progress.getCurrentProgress();

            if(maxProgress != _maxProgress || currentProgress != _currentProgress)
            {
                changed = true;
                _maxProgress = maxProgress;
                _currentProgress = currentProgress;
                // The builder takes ints, but the cached long values still decide whether anything
                // changed.
                _notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
            }
        }
        return changed;
    }


}
