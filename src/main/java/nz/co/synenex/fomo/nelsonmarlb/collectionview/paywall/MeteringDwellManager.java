/*
 * Runs a timed dwell on the focused element of a collection when it is a previewable article that
 * neither the reader nor the collection is entitled to, and counts it as a metered view once the
 * configured number of seconds passes without interruption. Scroll-position, page-change and
 * fragment start/stop signals drive updateFocusIndex, restartDwell and stopDwell, all synchronized
 * on the manager, which share one CountDownLatch whose count-down ends a dwell early.
 * _dwellRunnable runs on the background executor, waits on that latch, and then either reports a
 * partial preview time to analytics or registers the article as viewed. An element can only be
 * dwelt on after registerDisplayedElement has accepted it.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeToast;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ArticleScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.ScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Manages the metering dwell of the focused article in a collection.
 */
public class MeteringDwellManager {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    /**
     * The element at the scroll position's focus index, or null when none is focused; restartDwell
     * may attach _articlePageChangedHandler to its changed signal, and updateFocusIndex detaches
     * it before focus moves.
     */
    private CollectionElement _focusElement = null;

    /**
     * Displayed elements that passed the entitlement and preview checks in
     * registerDisplayedElement; being a set, registering the same element twice adds and logs it
     * once.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<>();

    /**
     * Non-null only while a dwell is live; counting it down wakes the waiting runnable early,
     * which is how a stop is signalled to it.
     */
    private CountDownLatch _dwellLatch = null;

    /**
     * Start time and content captured when the runnable picks up a dwell, used to compute the
     * seconds reported to analytics if the dwell is cut short.
     */
    private long _analyticsDwellTimestamp = 0L;
    private ContentElement _analyticsCachedContent = null;

    /**
     * Set when a run is handed to the executor and cleared when that run starts, so several
     * restarts before it starts queue one runnable, which then picks up whichever latch is
     * current.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    /**
     * Seeded from the activity in the constructor and kept up by the fragment handlers; while
     * true, restartDwell only stops any running dwell.
     */
    private boolean _isFragmentStopped = false;

    /**
     * Seconds a dwell must last uninterrupted before the article counts as viewed.
     */
    private final int _dwellTime;

    private final CollectionScrollPositionManager _scrollPositionManager;
    private CollectionScrollPosition _scrollPosition = null;

    private final CollectionContext _context;

    public MeteringDwellManager(final CollectionContext context,
                                CollectionScrollPositionManager scrollPositionManager) {
        // Injection must come first, because _settingsService is read on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        final boolean isTablet = MainApplication.isTablet();
        final Integer dwellTime = _settingsService.getInteger(
                isTablet ? "MeteringDwell/Tablet" :
                        "MeteringDwell/Phone");
        // The nested ternary reads as dwellTime == null ? (isTablet ? 25 : 15) : dwellTime; for
        // example a phone with no MeteringDwell/Phone setting dwells for 15 seconds.
        _dwellTime = dwellTime == null ? isTablet ? 25 : 15 : dwellTime;

        _scrollPositionManager = scrollPositionManager;
        // Subscribes to position changes, then takes the current position so focus lookups start
        // from the state at construction time.
        _scrollPositionManager.getPositionChangedSignal().add(
                _collectionScrollPositionChangeHandler);
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // Only a DpsActivity reports a stopped state; any other activity is treated as started.
        _isFragmentStopped = _context.getActivity() instanceof DpsActivity &&
                _context.getActivity().isActivityStopped();
        // These subscriptions, with the scroll-position one above, are removed only when the
        // fragment stops while its activity is finishing.
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Any running dwell is ended first, so at most one latch is live. A new one starts only while
     * the fragment is started and the focused element is dwellable; a run is scheduled only if
     * none is already pending.
     */
    private synchronized void restartDwell() {
        stopDwell();

        if (_isFragmentStopped) {
            return;
        }

        if (_dwellableElements.contains(_focusElement)) {

            // Each dwell gets a fresh single-count latch; the old one was already counted down by
            // stopDwell above.
            _dwellLatch = new CountDownLatch(1);
            // A run that is already queued reads this new latch when it starts, so no second run
            // is needed.
            if (!_dwellRequested.getAndSet(true)) {
                _executor.execute(_dwellRunnable);
            }

            final ContentElement contentElement = _focusElement.getContentElement();
            // Smooth-scrolling articles get no page handler; for other articles a focus-index
            // change inside the article restarts the dwell.
            if (contentElement instanceof Article && !((Article) contentElement).isSmoothscrolling()) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            if (_entitlementService.shouldShowMeteringToast()) {
                // The toast is posted to the UI thread, and the string resource's placeholder is
                // filled with the application label.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeToast.show(MainApplication.getAppContext(),
                                String.format(MainApplication.getAppContext().getResources()
                                                .getString(R.string.paywall_metering_toast),
                                        _deviceUtils.getApplicationLabel()),
                                Toast.LENGTH_LONG, _chromeCustomization);
                    }
                });
            }
        }
    }

    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            // Counting down releases the runnable's await at once, and the zero count it then sees
            // marks the dwell as stopped early; nulling the field means later calls see no live
            // dwell.
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Leaving the old focus detaches its page handler and ends its dwell before the element at
     * focusIndex is looked up; if that lookup returns null, focus stays empty and no dwell runs.
     */
    private synchronized void updateFocusIndex(int focusIndex) {
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
            stopDwell();
        }

        final CollectionElement focusElement =
                _scrollPosition.getElementAtViewableIndex(focusIndex);
        if (focusElement != null) {
            _focusElement = focusElement;
            restartDwell();
        }
    }

    public synchronized void registerDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        // The first registration with no focus resolves focus from the current scroll position, so
        // dwell can begin before any scroll change arrives.
        if (_focusElement == null) {
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        final ContentElement contentElement = collectionElement.getContentElement();
        if (contentElement instanceof Article) {
            final Article article = (Article) contentElement;
            // The checks short-circuit left to right, and add returns false for an element already
            // present, so a duplicate registration neither logs nor restarts the dwell.
            if (!collectionElement.getCollection().isEntitled() &&
                    !article.isEntitled() &&
                    article.canPreview() &&
                    _dwellableElements.add(collectionElement)) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s",
                        article.getId());
                // If the newly accepted element already has focus, its dwell starts now; the
                // earlier restart in updateFocusIndex found it not yet dwellable.
                if (_focusElement == collectionElement) {
                    restartDwell();
                }
            }
        }
    }

    public synchronized void unregisterDisplayedElement(CollectionElement collectionElement) {
        if (collectionElement == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        // Only elements that were dwellable are logged and may end the running dwell; focus itself
        // is left on the element.
        if (_dwellableElements.remove(collectionElement)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s",
                    collectionElement.getContentElement().getId());
            if (_focusElement == collectionElement) {
                stopDwell();
            }
        }
    }

    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays null when this run finds no pending request, in which case the run does
            // nothing.
            CountDownLatch dwellLatch = null;

            synchronized (MeteringDwellManager.this) {
                // Clearing the flag under the lock lets the next restartDwell queue a new run, and
                // the latch read here is the last one restartDwell created.
                if (_dwellRequested.getAndSet(false)) {
                    dwellLatch = _dwellLatch;

                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            if (dwellLatch != null) {

                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // Blocks this executor thread for up to _dwellTime seconds, returning early if
                    // stopDwell counts the latch down.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A zero count means the dwell was stopped before the dwell time elapsed.
                if (dwellLatch.getCount() == 0L) {
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        final Article article = (Article) _analyticsCachedContent;
                        if (article.canPreview()) {
                            // Partial dwell in seconds; for example a stop 7,500 ms after the
                            // start reports 7.5.
                            long milliDwellTime = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double dwellTime = milliDwellTime / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, dwellTime);
                        }
                    }

                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    Article article = null;

                    // Focus can change during the wait, so the article is read again under the
                    // lock and must still be dwellable to be counted.
                    synchronized (MeteringDwellManager.this) {
                        final ContentElement<?> contentElement =
                                _focusElement.getContentElement();
                        if (_dwellableElements.contains(_focusElement) &&
                                contentElement instanceof Article) {
                            article = (Article) contentElement;
                        }
                    }

                    if (article != null && article.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s",
                                article.getId());
                        // A full dwell counts as a metered view, and analytics receives the
                        // configured _dwellTime rather than a measured time, e.g. 15 on a phone by
                        // default.
                        _entitlementService.registerArticleViewed(article);

                        _articleEvents.trackPreview(_focusElement.getContentElement(), _dwellTime);
                    }
                }
            }
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>>
            _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
                    // Changes to any other property are ignored.
                    if ("scrollPosition".equals(
                            data.getPropertyName())) {
                        final CollectionScrollPosition oldPosition =
                                (CollectionScrollPosition) data.getOldValue();
                        _scrollPosition = (CollectionScrollPosition) data.getNewValue();

                        // Focus is recomputed when the focus index changes or a different
                        // viewable-elements object is present; for example focus moving from index
                        // 3 to 4 moves the dwell to the element at 4.
                        if (oldPosition.getFocusIndex()  != _scrollPosition.getFocusIndex() ||
                                oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                            updateFocusIndex(_scrollPosition.getFocusIndex());
                        }
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>>
            _articlePageChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> data) {
                    // Only an ArticleScrollPosition whose focus index differs from the old one, or
                    // that replaces a non-article position, restarts the dwell; same-index updates
                    // leave it running.
                    for (PropertyChange<CollectionElement> change : data) {
                        if ("scrollPosition".equals(change.getPropertyName())) {
                            final ScrollPosition oldState = (ScrollPosition) change.getOldValue();
                            final ScrollPosition newState = (ScrollPosition) change.getNewValue();

                            if (newState instanceof ArticleScrollPosition) {
                                if (!(oldState instanceof ArticleScrollPosition) ||
                                        ((ArticleScrollPosition) oldState).getFocusIndex() !=
                                                ((ArticleScrollPosition) newState).getFocusIndex()) {
                                    restartDwell();
                                }
                            }
                        }
                    }
                }
            };


    private final Signal.Handler<Void>
            _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            final Activity currentActivity = _context.getActivity();
            // Stops caused by configuration changes such as rotation are ignored, so the flag and
            // any running dwell are left as they are.
            if (!currentActivity.isChangingConfigurations()) {
                _isFragmentStopped = true;
                stopDwell();

                // When the activity is finishing, every subscription this manager made is removed
                // so no further signals reach it.
                if (currentActivity.isFinishing()) {
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(
                            _collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            final Activity currentActivity = _context.getActivity();
            // A real start clears the stopped flag and restarts the dwell for whatever element
            // currently has focus.
            if (!currentActivity.isChangingConfigurations()) {
                _isFragmentStopped = false;
                restartDwell();
            }
        }
    };
}
