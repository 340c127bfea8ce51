/*
 * Drives the card-grid screen for one collection element: it keeps a FilteredCollection in step
 * with the element's unversioned reference, hands the collection's card matrix to a BrowseView
 * through a CardAdapter and a BrowseViewLayoutManager, and reports when loading and the first card
 * downloads are done. Blocking work, such as update checks, refreshes and waits on the view's
 * ready latch, runs on the background executor, and view changes are posted to the UI thread.
 * cardMatrixReady and the layout callback insist on the main thread, and updateCollection insists
 * on a background thread. Signal handlers registered in the constructor drive updates and focus
 * changes and are removed again in unloadController. The AtomicBoolean flags shared by the
 * runnables keep repeated triggers from starting duplicate update work.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.browseview.BrowseViewLayoutManager;
import nz.co.synenex.fomo.nelsonmarlb.browseview.CardAdapter;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.DpsSwipeRefreshView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.EntityView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsGlideUrl;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.ModelObjectException;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Entity controller for a collection shown as cards, with optional pull-to-refresh, an update
 * pill, a splash screen, a paywall and an optional background image.
 */
public class BrowseViewController extends AbstractEntityViewController {

    private final SettingsService _settingsService;

    private final NetworkUtils _networkUtils;

    private final CollectionEvents _collectionEvents;

    private final ArticleEvents _articleEvents;

    private final BannerEvents _bannerEvents;

    private final SearchEvents _searchEvents;

    private final BackgroundExecutor _executor;

    private final PurgeManager _purgeManager;

    private final AuthenticationModel _authenticationModel;

    private final PinManager _pinManager;

    private final ChromeCustomization _chromeCustomization;

    /**
     * The element whose unversioned reference decides which collection version is current;
     * getContentElement on it yields the collection to show.
     */
    private final CollectionElement _collectionElement;

    /**
     * The collection on screen. Only swapCollection replaces it, and that method also moves the
     * purge-blocker registration from the old collection to the new one.
     */
    private FilteredCollection _collection;

    /**
     * Zero means this controller holds focus. setDistanceFromFocusCollectionElement compares the
     * old and new values to choose between focus and unfocus.
     */
    private int _distanceFromFocusElement;

    /**
     * Matrix last given to the adapter. It stays null until the first cardMatrixReady, lets that
     * method skip a matrix it already set, and feeds hasFinishedLoading.
     */
    private CardMatrix _cardMatrix = null;

    /**
     * Null means the first card downloads are not tracked yet. An empty list means they are all
     * done, which is what hasFinishedDownloading tests.
     */
    private List<CardView> _pendingCardViewDownloads = null;

    /**
     * Records that a matrix arrived while content loading was prevented, so
     * setPreventContentLoading can apply it later. It is volatile so a write on one thread is seen
     * by another.
     */
    private volatile boolean _needsToSetMatrix = false;

    private final EntityView _containerView;

    private final BrowseView _browseView;

    /**
     * Null when the browse view's parent is not a DpsSwipeRefreshView. In that case there is no
     * pull-to-refresh.
     */
    private final DpsSwipeRefreshView _swipeRefreshView;

    private final ImageView _backgroundImage;

    private final BrowseViewLayoutManager _layoutManager;

    /**
     * Last margins and padding written to the layout. setMaxDimensions changes the layout only
     * when a newly computed value differs from these.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;

    /**
     * True while the pull-to-refresh indicator is showing. needsUpdatePill hides the pill for that
     * time.
     */
    private boolean _refreshUIShown = false;

    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;

    /**
     * Starts true so the first run of _updateCollectionRunnable does real work. The runnable
     * consumes the flag with getAndSet(false), so several queued runs after one set do the update
     * only once.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Here this is the runnable itself, so the lock only keeps two executor threads from
            // doing the check-and-update at the same time.
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    // Passing true lets swapCollection set the flag and queue this runnable again
                    // when it replaces the collection. The next pass finds the same collection,
                    // swapCollection returns false there, and the chain stops.
                    updateCollection(true);
                }
            }
        }
    };



    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    for (PropertyChange<AuthenticationModel> change : data) {

                        // Only a change of isSignedIn to true starts a new collection update.
                        // Sign-out and other properties are ignored here.
                        if ("isSignedIn".equals(change.getPropertyName()) &&
                                (Boolean) change.getNewValue()) {
                            // The flag is set before queuing because the runnable does nothing
                            // unless its getAndSet finds it true.
                            _needsCollectionUpdate.set(true);
                            _executor.execute(_updateCollectionRunnable);
                        }
                    }
                }
            };

    /**
     * Posted to the UI thread. While loading is prevented, the matrix is not set; the request is
     * remembered in _needsToSetMatrix and replayed later from setPreventContentLoading.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };

    /**
     * Set after a shell collection has been refreshed, so the auto-update check in the same
     * updateCollection pass is skipped. That pass clears it again.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

    /**
     * True while an update check started by this controller is running. It keeps the
     * focus-triggered check from starting a second one.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);

    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // getAndSet(true) claims the flag atomically, so only one caller gets past this
                // point until the flag is released.
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection == null || _collection.isShell()) {
                        // A missing or shell collection has nothing to check, so the flag is
                        // released at once.
                        _updateRunning.set(false);
                    } else {

                        // The blocking wait runs as a separate executor task. The finally block
                        // releases the flag whether the check completes, fails to start or is
                        // interrupted.
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Operation op =
                                            _collectionElement.getUnversionedReference().checkForUpdate();

                                    op.waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e,
                                            "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Runs when the user pulls to refresh. It blocks until the check ends, applies any update at
     * once as if the pill had been tapped, and then stops the spinner.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {

            if (_collection != null && !_collection.isShell()) {
                _updateRunning.set(true);
                Operation op = null;
                UnversionedReference<ContentElement> unversionedReference =
                        _collectionElement.getUnversionedReference();

                try {

                    // This overload of checkForUpdate is used instead of the no-argument form
                    // taken by the other update paths.
                    op = unversionedReference.checkForUpdate(
                            false,
                            true);

                    op.waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }
                // Calling onUpdatePillTapped here applies the update immediately, so a
                // pull-to-refresh never leaves a pending pill behind.
                if (hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }

                if (_swipeRefreshView != null) {
                    // The spinner must be stopped on the UI thread. Clearing _refreshUIShown lets
                    // updateUpdatePill show the pill again if another update is waiting.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>
            _collectionCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(
                        List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
                    // A latestVersion change means a newer version is available, so the pill is
                    // refreshed, except for shells. A currentVersion change while the view is
                    // hidden reloads the collection in the background without queuing another
                    // update, so the new version is in place before the user comes back.
                    for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                        if ("latestVersion".equals(change.getPropertyName()) &&
                                !_collection.isShell()) {
                            updateUpdatePill();
                        } else if ("currentVersion".equals(change.getPropertyName()) &&
                                !isVisible()) {
                            _executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    updateCollection(false);
                                }
                            });
                        }
                    }
                }
            };

    /**
     * Counts the open and view of the collection and the size of its search results. It waits for
     * the view's ready latch first so the leading chunk exists.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                // After an interrupt the events are still tracked, because the code falls through
                // to them.
                DpsLog.e(DpsLogCategory.ANALYTICS,
                        "Interrupted while waiting for readyLatch for Analytics");
            }

            _collectionEvents.trackOpen(_collectionElement, _collectionContext);

            _collectionEvents.trackView(_collectionElement, _collectionContext);

            ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();

            _searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
        }
    };

    /**
     * The order matters. Signals and views are set up first, then the initial collection is
     * swapped in with an update queued, and last the initial focus state is applied.
     */
    public BrowseViewController(CollectionContext context,
                                CollectionElement collectionElement,
                                int distanceFromFocusElement,
                                int viewableElementIndex,
                                boolean preventNewDownloads,
                                ThreadUtils threadUtils,
                                BackgroundExecutor executor,
                                SettingsService settingsService,
                                DeviceUtils deviceUtils,
                                ViewFactory viewFactory,
                                NetworkUtils networkUtils,
                                CollectionEvents collectionEvents,
                                ArticleEvents articleEvents,
                                BannerEvents bannerEvents,
                                SignalFactory signalFactory,
                                PurgeManager purgeManager,
                                AuthenticationModel authenticationModel,
                                SearchEvents searchEvents,
                                PinManager pinManager,
                                ChromeCustomization chromeCustomization) {
        super(context, collectionElement, null, distanceFromFocusElement, viewableElementIndex,
                preventNewDownloads, viewFactory, executor, threadUtils, deviceUtils, signalFactory);
        // Members the application graph injects are filled in before the rest of construction uses
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = executor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;

        _collectionElement = collectionElement;
        _collectionElement.getUnversionedReference().getChangedSignal()
                .add(_collectionCanUpdateChangeHandler);

        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);


        _distanceFromFocusElement = distanceFromFocusElement;

        _containerView = viewFactory.createBrowseView(context.getActivity());
        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);

        // Pull-to-refresh is wired only when the layout wraps the browse view in a
        // DpsSwipeRefreshView. Otherwise the field is set to null.
        if(_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();

            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    // Showing or hiding the indicator changes needsUpdatePill, so the pill is
                    // re-evaluated each time.
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    // The refresh runnable blocks on the update operation, so it runs on the
                    // executor rather than in the UI callback.
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });

            // The refresh indicator takes its colours from the update pill style. Both primary and
            // secondary colours must be present before either is applied.
            ChromeStyleDescriptor ccsd = _chromeCustomization
                    .getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);

            if (ccsd != null) {
                if (ccsd.primaryColor != null && ccsd.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors(
                            ccsd.primaryColor,
                            ccsd.secondaryColor
                    );
                }


                if (ccsd.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor(
                            ccsd.backgroundColor
                    );
                }
            }
        } else {
            _swipeRefreshView = null;
        }

        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);

        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils,
                _collectionEvents, _articleEvents, _bannerEvents, this, _chromeCustomization);
        _browseView.setLayoutManager(_layoutManager);

        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Only the focused controller reacts when the fragment starts: it re-checks the
                // reference, focuses, and checks for an update.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // When the fragment stops, only the focused controller unfocuses; the others are
                // already unfocused.
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Calling with a null dimension recomputes margins and padding after rotation, for
                // example when the soft navigation bar moves from the bottom to the side.
                setMaxDimensions(null, getViewableElementIndex());
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // Only a top-level element listens to publication and drawer-collection changes. The
        // handlers come from the superclass, and unloadController removes them under the same
        // condition.
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        _collectionElement.getUnversionedReference().update(false);

        // The first swap uses whatever content element the reference holds now. Passing true
        // queues the first updateCollection pass, which refreshes a shell collection or checks for
        // updates.
        ContentElement element = _collectionElement.getContentElement();
        swapCollection((FilteredCollection) element, true);

        // A controller created at distance zero starts focused; every other controller starts
        // unfocused.
        if(_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }


    /**
     * Returns false and does nothing when the collection is unchanged, including when both are
     * null. Otherwise it moves purge blocking to the new collection, updates the screen, hides the
     * splash once the view is ready and, with triggerUpdate, queues another updateCollection pass.
     * It returns true in that case.
     */
    private boolean swapCollection(final FilteredCollection newCollection, boolean triggerUpdate) {
        if (newCollection == _collection) {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Not swapping collections. Collections are the " +
                    "same. %s", newCollection != null ? newCollection.getId() : null);
            return false;
        }
        if (newCollection != null) {
            // The new collection is registered before the old one is released, so there is no
            // moment when neither is blocked from purging.
            _purgeManager.registerPurgeBlocker(newCollection, this, false);
        }

        if (_collection != null && newCollection != null) {
            // Pinning is checked only when an old collection is replaced by a new one, not on the
            // first swap.
            _pinManager.pinUpdatedCollectionIfNecessary(_collectionElement, _collection, newCollection);
        }

        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for " +
                        "collection \"%s\"", _browseView.hashCode(),
                _collection == null ? null : _collection.getName(),
                newCollection != null ? newCollection.getName() : null);

        _collection = newCollection;

        // Search collections cannot be pulled to refresh.
        _swipeRefreshView.setScrollEnabled(!_collection.isSearch());

        // Callers include background threads such as updateCollection, so the view changes are
        // posted to the UI thread. The splash is shown only when the collection is not distilled.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!_collection.isDistilled(_collectionContext.getActivity())) {
                    showSplashScreen(false);
                }

                setContentElement(_collection);
            }
        });

        // Waiting on the ready latch blocks, so this part runs on the executor. The splash is
        // hidden only after the view reports it is ready.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _browseView.getReadyLatch().await();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for " +
                            "readyLatch");
                }
                DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s",
                        DpsLog.getName(_collection));

                if (MainApplication.isPerformance()) {
                    PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " +
                            DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID +
                            _collection.getEntityId());
                }

                updateUpdatePill();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSplashScreen(
                                SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                    }
                });
            }
        });

        // The flag is set before queuing so the runnable's getAndSet(false) finds it true.
        if (triggerUpdate) {
            _needsCollectionUpdate.set(true);
            _backgroundExecutor.execute(_updateCollectionRunnable);
        }
        return true;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: with an update waiting and the refresh spinner showing, the result is false, so
        // the pill and the spinner never show together.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // An update counts when the superclass finds one or when the collection element itself can
        // update.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }



    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // The reference is told to update before the flag is set and the runnable is queued, so
        // the queued updateCollection pass swaps in the new content element.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);

        super.onUpdatePillTapped(pill);

        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {}

    @Override
    boolean hasFinishedDownloading() {
        // Null means tracking has not started yet, which counts as not finished, just like a
        // non-empty list.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        // Loading counts as finished once a matrix has been set and the adapter is attached.
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {

        // The old value is read before the superclass changes it, so only a change from prevented
        // to allowed replays the deferred matrix.
        boolean previousPreventNewDownloads = _preventContentLoading;

        super.setPreventContentLoading(preventContentLoading);

        if (_needsToSetMatrix && previousPreventNewDownloads && !preventContentLoading) {
            _needsToSetMatrix = false;

            // The runnable calls cardMatrixReady, which demands the main thread, so this replay
            // only works when the method is called on the main thread.
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Attaches a new matrix to the browse view through a fresh CardAdapter, sets the background
     * colour, starts the background image load if one is wanted, and reports loading as finished.
     */
    private void cardMatrixReady(CardMatrix matrix) {

        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }

        // A null matrix, the matrix already shown, or a destroyed controller leaves the view as it
        // is.
        if (matrix == null || matrix == _cardMatrix || _isDestroyed) {
            return;
        }

        _cardMatrix = matrix;

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) " +
                "for %s %s", _browseView.hashCode(), _collection.getClass().getSimpleName(),
                _collection.getEntityId());
        CardAdapter cardAdapter =
                new CardAdapter(matrix, _collectionContext, _collectionElement, _collection,
                _threadUtils, _viewFactory);

        _browseView.setAdapter(cardAdapter);
        // An empty matrix lays out no cards, so no download callback would arrive. An empty
        // pending list marks the downloads as done at once.
        if (_cardMatrix.getCount() == 0) {

            _pendingCardViewDownloads = new ArrayList<CardView>();

            checkIfDoneDownloadingInitialCardViews();
        }

        Layout layout = _collection.getLayout();

        _containerView.setBackgroundColor(layout.getBackgroundColor());

        // A background image is loaded only when the layout asks for one and the collection has a
        // background href. The URLs are built on the executor, and any IOException is logged.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {


            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sized URL is requested for _maxDimension, scaled by the device's
                        // image size percent.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(
                                _collection.getSelfHref(),
                                _collection.getDynamicBackgroundHref().getHrefForSize(
                                        _maxDimension.width,
                                        _maxDimension.height,
                                        _deviceUtils.getImageSizePercent())
                        );
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x" +
                                " %s url: %s", _maxDimension.width, _maxDimension.height,
                                downSampledUrl);

                        final String defaultUrl = _settingsService.createDeliveryUrl(
                                _collection.getSelfHref(),
                                _collection.getDynamicThumbnailHref().getDefaultHref()
                        );

                        // When the default URL equals the sized one, null is passed instead, so
                        // DpsGlideUrl gets no separate original URL.
                        String originalUrl = defaultUrl.equals(downSampledUrl) ? null : defaultUrl;

                        final String originalUrlForLoad = originalUrl;

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _backgroundImage.setVisibility(View.VISIBLE);
                                Activity activity = _collectionContext.getActivity();
                                // Glide rejects loads for a destroyed activity, so the load is
                                // skipped in that case.
                                if (!activity.isDestroyed()) {
                                    Glide.with(activity)
                                            .load(new DpsGlideUrl(_collection, null,
                                                    downSampledUrl, originalUrlForLoad))
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImage);
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e,
                                "Failed to load background url");
                    }
                }
            });

        }

        // Loading is reported finished without waiting for the background image.
        onFinishedLoading();
    }

    /**
     * Blocking; it must run on a background thread. With no collection it only sets the flag so a
     * later pass retries. A shell collection is first checked or refreshed. Then the element's
     * current collection is swapped in, and if nothing changed an auto-update check may run before
     * the paywall or the matrix is shown.
     */
    private void updateCollection(boolean triggerUpdate) {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the " +
                    "background.");
        }

        if (_collection != null) {
            if (_collection.isShell()) {
                UnversionedReference<ContentElement> unversionedReference =
                        _collectionElement.getUnversionedReference();

                final Operation op;

                // When auto-update is forced or tried, a shell is brought in through an update
                // check; otherwise the shell itself is refreshed.
                if (unversionedReference.shouldForceAutoUpdate() ||
                        unversionedReference.shouldTryAutoUpdate()) {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Checking for a collection update. force" +
                            "=%b, try=%b, %s", unversionedReference.shouldForceAutoUpdate(),
                            unversionedReference.shouldTryAutoUpdate(), _collection.getId());
                    op = unversionedReference.checkForUpdate();
                } else {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Collection is a shell. Refreshing " +
                            "collection. %s", _collection.getId());
                    op = _collection.refresh();
                }

                try {
                    // The operation is shown on the splash screen so its progress is visible while
                    // this thread waits.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(op, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }

                if (!op.getState().equals(OperationState.COMPLETED)) {
                    // A ModelObjectException means no retry, so the flag is cleared. Any other
                    // failure sets the flag so the next queued pass tries again.
                    _needsCollectionUpdate.set(op.getThrowable() instanceof ModelObjectException ?
                            false : true);
                    return;
                }
                _justRefreshedCollection.set(true);
            }

            // When the swap happens, this pass stops here and the follow-up is the pass that
            // swapCollection queues when triggerUpdate is true. Only an unchanged collection goes
            // on to the update check and the display below.
            if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(),
                    triggerUpdate)) {

                updateUpdatePill();

                // getAndSet(false) skips the check once right after a shell refresh and clears the
                // mark for later passes.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // && binds tighter than ||, so a forced auto-update runs even offline, while a
                    // tried one also needs the network.
                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() &&
                            _networkUtils.isOnline() || _collectionElement.getUnversionedReference()
                            .shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation<?> update =
                                    _collectionElement.getUnversionedReference().checkForUpdate();

                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });

                            update.waitForCompletion();

                            // A failed forced update sets the retry flag and returns without
                            // showing content. A failed optional update falls through and shows
                            // the current collection.
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference()
                                .shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            } else {
                                // A completed update is swapped in without queuing another pass.
                                swapCollection((FilteredCollection) _collectionElement
                                        .getContentElement(), false);
                            }
                        } catch (Exception e) {
                            DpsLog.w(DpsLogCategory.NETWORK, e,
                                    "Problem checking for updates to Collection");
                        }
                    } else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {

                        // Without auto-update, a triggered pass still starts a check without
                        // waiting on it. A newer version then reaches the pill through the
                        // latestVersion handler.
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }

                // A collection that is not visible gets the paywall instead of its card matrix.
                // Both branches touch views, so they are posted to the UI thread.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaywall();
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }
        } else {
            _needsCollectionUpdate.set(true);
        }
    }

    /**
     * Computes the space the chrome and soft navigation bar take and applies it as margins and
     * side padding on the browse view's parent. The superclass handles the dimensions first.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        CollectionActivity activity = _collectionContext.getActivity();

        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;

        ChromeCustomization.HudVisibility hudVisibility =
                _chromeCustomization.getHudVisibility();

        // The top margin is kept for the default HUD, or for a search collection unless the HUD is
        // always on. Example: with the default HUD, an action bar of 56 and a status bar of 24
        // give a top margin of 80; STATUS_BAR_ONLY leaves out the status bar part.
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT ||
                (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON &&
                        _collection.isSearch())) {

            topMargin = _deviceUtils.getActionBarHeight(activity);

            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }

        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {
            // The soft navigation bar becomes a bottom margin or a left or right padding,
            // depending on where the bar sits. Example: a bar on the right of width 48 gives a
            // right padding of 48.
            switch (_deviceUtils.getSoftNavigationBarPosition(activity)) {
                case BOTTOM:
                    bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                    break;
                case RIGHT:
                    rightPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case LEFT:
                    leftPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
            }
        }
        // The layout is only changed when a value differs from the one applied last time, so
        // repeated calls such as rotation callbacks with the same result do nothing.
        if (topMargin != _topMargin ||
                bottomMargin != _bottomMargin ||
                rightPadding != _rightPadding ||
                leftPadding != _leftPadding) {

            // The parent is cast to SwipeRefreshLayout and its layout params to
            // FrameLayout.LayoutParams, so the layout must nest the views that way.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams)layout.
                    getLayoutParams();
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;

            browseParams.topMargin = topMargin;
            browseParams.bottomMargin = bottomMargin;

            layout.setPadding(leftPadding, 0, rightPadding, 0);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
        // Focus changes count only when this controller's activity is the current one. Example:
        // moving from 1 to 0 focuses and queues an update check, moving from 0 to 2 unfocuses, and
        // moving from 1 to 2 does neither.
        super.setDistanceFromFocusCollectionElement(distance, visibleToUser);

        boolean needsUpdate = false;

        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distance && distance == 0) {

            needsUpdate = true;
            onFocusFromLateralStackNavigation();
        }
        else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() &&
                _distanceFromFocusElement != distance && _distanceFromFocusElement == 0) {
            onUnfocus();
        }

        // The new distance is stored only after both comparisons, because they need the old value.
        _distanceFromFocusElement = distance;

        if(needsUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // Any collection update still pending is queued on every distance change.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }



    }

    @Override
    public void unloadController() {
        // Each handler added in the constructor is removed here, under the same top-level
        // condition. The collection's purge block is released as well.
        super.unloadController();

        _collectionElement.getUnversionedReference().getChangedSignal().
                remove(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);

        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().
                    remove(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }

        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }

        if (_browseView != null) {
            _browseView.unload();
        }
    }

    /**
     * Used from the constructor, where the collection was just swapped in, so it only focuses.
     */
    private void onFocusFromBottomActivity() {
        onFocus();
    }


    /**
     * Returning to this screen may find the reference already moved to a newer collection, so that
     * one is swapped in before focusing and checking for updates.
     */
    private void onFocusFromTopActivity() {
        swapCollectionIfReferenceIsOutdated();

        onFocus();

        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Same steps as focusing from the top activity, used when the focus moves sideways within the
     * stack.
     */
    private void onFocusFromLateralStackNavigation() {
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Tells the view and the layout manager about focus. Analytics are queued on the executor
     * because they wait for the ready latch.
     */
    private void onFocus() {

        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();

        _executor.execute(_trackAnalyticsRunnable);
    }

    /**
     * Only tells the view and the layout manager; no analytics are tracked when focus is lost.
     */
    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Compares the reference's current collection with the one on screen by identity. A swap here
     * queues no update, so the matrix runnable is posted to show the new cards.
     */
    private void swapCollectionIfReferenceIsOutdated() {
        FilteredCollection currentCollection = (FilteredCollection)
                _collectionElement.getUnversionedReference().getCurrent();
        if (currentCollection != _collection) {
            if (swapCollection(currentCollection, false)) {
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        }
    }

    /**
     * Called after the layout manager lays out children; main thread only. The first call records
     * the visible CardViews as pending downloads and removes each one when its download ends.
     * Later calls only dispatch the finished-layout signal.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from " +
                    "main thread.");
        }

        if (_pendingCardViewDownloads == null) {
            int childCount = _layoutManager.getChildCount();
            _pendingCardViewDownloads = new ArrayList<CardView>();
            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewDownloads.add(cardView);
                    // The listener is set before isDownloadDone is checked, so a download that
                    // ends in between is still removed. Removing a card that is already gone does
                    // nothing.
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onDownloadDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewDownloads.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });

                    if (cardView.isDownloadDone()) {
                        // Here this is the controller, the same lock the listeners and
                        // checkIfDoneDownloadingInitialCardViews take.
                        synchronized (this) {
                            _pendingCardViewDownloads.remove(cardView);
                        }
                    }
                }
            }

            // Covers a layout with no cards, or whose cards had all already downloaded, where
            // nothing would otherwise report that downloads are done.
            checkIfDoneDownloadingInitialCardViews();
        }

        // Sent after every layout, not only the first.
        _finishedLayoutSignal.dispatch(this);
    }


    /**
     * Synchronized on the controller so that list changes from card listeners and this check do
     * not interleave. onFinishedDownloading runs once for each call that finds the list empty.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            onFinishedDownloading();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // When the superclass returns null, a new Bundle is made so the layout manager's state can
        // still be saved under the key that onRestoreInstanceState reads.
        Bundle savedState = super.onSaveInstanceState();

        if (_layoutManager != null) {
            if (savedState == null) {
                savedState = new Bundle();
            }
            savedState.putParcelable("browse_view_layout_state",
                    _layoutManager.saveInstanceState());
        }

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)",
                hashCode(), savedState.hashCode());
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)",
                hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        // Restoring needs a bundle; a null bundle leaves the layout manager's current state as it
        // is.
        if (_layoutManager != null && savedInstanceState != null) {
            _layoutManager.restoreInstanceState(savedInstanceState
                    .getParcelable("browse_view_layout_state"));
        }
    }
}
