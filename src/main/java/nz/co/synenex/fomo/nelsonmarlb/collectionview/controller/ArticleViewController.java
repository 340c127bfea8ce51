/*
 * Drives one article page inside a collection view. On the UI thread, updateArticleDisplay decides
 * whether to refresh the article through an update operation, show the paywall, request a download
 * and parse, or build a content view controller and insert its view into the ArticleView. Handlers
 * on the article, the authentication model, the entitlement service and the running operations can
 * fire on other threads. They get back to the UI thread by posting _updateArticleContentRunnable,
 * which runs the same decision again. The constructor registers purge blockers and four signal
 * handlers, and unloadController removes those handlers and releases the blockers along with the
 * shared-resource blockers. Layout, lifecycle and visibility calls are passed to the content
 * controller once one exists. The two operation fields and the shared-resource list are guarded by
 * locking on the controller.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.ArticleView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.EntityView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.CalledFromWrongThreadException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

public class ArticleViewController extends AbstractEntityViewController {

    /**
     * Splash-screen text keyed by download state, handed to the splash view together with the
     * download operation; COMPLETED reuses the downloading text, and states with no entry get no
     * text from this map.
     */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<OperationState, String >();

    /**
     * Runs when the class is loaded and reads resources through the application context, so that
     * context must be available before this class is first used.
     */
    static
    {
        // Add the text for the splashscreen according to the state of the download
        Resources resources = MainApplication.getAppContext().getResources();
        String downloadingText = resources.getString(R.string.downloading);

        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadingText);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadingText);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));

    }

    /**
     * The injected fields are package-private so the injector adapter can assign them; they are
     * filled by the inject call in the constructor, after the superclass constructor has run.
     */
    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    PeekabooManager _peekabooManager;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final Article _article;
    /**
     * Null means the shared resources have not been resolved yet; an empty list is used for
     * sideloaded articles. Guarded by synchronizing on this controller.
     */
    private List<SharedResource> _sharedResources = null;
    private final ArticleView _articleView;
    /**
     * Null until updateArticleDisplay builds one, or again after the previews-depleted handler
     * removes it; most forwarding methods check it first.
     */
    private AbstractArticleContentViewController _contentController = null;
    /**
     * Replaced in the constructor; the MAX_VALUE default only applies before that assignment.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    /**
     * Non-null while an article update is in flight; updateArticleDisplay does not start a second
     * update while this is set.
     */
    private OperationList _articleUpdateOperation = null;
    /**
     * Non-null while a download request is outstanding; set and cleared under the controller lock,
     * because the removed handler may run on another thread.
     */
    private OperationBucket _downloadAndParseOperation = null;

    /**
     * Volatile because operation and signal handlers write it off the UI thread, while
     * updateArticleDisplay reads it on the UI thread.
     */
    private volatile boolean _needsArticleUpdate = true;

    /**
     * A single shared instance posted by every handler that needs the display re-evaluated.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            // Whenever we create the article controllers, the Windows get invalidated.
            if (updateArticleDisplay()) {
                // updateArticleDisplay returns true only when it added a content controller's
                // view, so the memory manager is told only in that case.
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /**
     * Runs when the article update operation leaves its list. On success it clears the update flag
     * so the next display pass skips the update branch. On failure it shows the error on the
     * splash screen.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {

            final OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;

                // With _needsArticleUpdate now false, the posted pass moves on to the paywall or
                // download checks (assuming the article is no longer a shell).
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (state == OperationState.FAILED) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            // Clearing the field once the operation is done lets a later updateArticleDisplay
            // create a fresh update operation; the lock matches the one around the other operation
            // and shared-resource fields.
            synchronized (ArticleViewController.this) {
                if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                    _articleUpdateOperation = null;
                }
            }

        }
    };


    /**
     * Called by the operation's removed signal, and also directly from downloadAndParseArticle
     * right after registration. If the operation is not done yet, none of the state branches or
     * the done check match, and the call has no effect.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            boolean doneDownloading = false;

            final OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }

                // A destroyed controller skips subscribing to shared resources and does not post a
                // redisplay, but the cleanup below still runs.
                if (!_isDestroyed) {
                    // Get the list of subscribed shared resources
                    synchronized (ArticleViewController.this) {
                        // Only the first completion fills the list; if updateArticleDisplay
                        // already resolved the shared resources, they are kept as they are.
                        if (_sharedResources == null) {
                            _sharedResources = new ArrayList<SharedResource>();

                            // The cast assumes the download manager returned a
                            // DynamicContentDownloadAndParseOperationBucket for this article.
                            DynamicContentDownloadAndParseOperationBucket dcOperation = (DynamicContentDownloadAndParseOperationBucket) operation;

                            Map<String, SharedResource> sharedResources = dcOperation.getSharedResources();
                            for (SharedResource sharedResource : sharedResources.values()) {
                                // Each resource added here gets a purge blocker that
                                // unloadController releases by walking this same list.
                                _sharedResources.add(sharedResource);

                                // Subscribe to this shared resource
                                _purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
                            }
                        } else {
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
                        }
                    }

                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            } else if (state == OperationState.FAILED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            // The done flag carries the result out of the lock so that onFinishedDownloading can
            // be called after the lock is released.
            synchronized (ArticleViewController.this) {
                if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
                    // We are going to destroy these handlers, we can remove them safely here
                    _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);

                    doneDownloading = true;
                    _downloadAndParseOperation = null;
                }
            }

            if (doneDownloading) {
                // Keep this outside the synchronized block to avoid a deadlock
                onFinishedDownloading();
            }
        }
    };


    /**
     * Fires when the content controller reports readiness, and is also invoked once by hand after
     * the handler is added. A false value still counts as ready when no splash screen is showing,
     * since there is nothing to hide.
     */
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isReady) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isReady || getSplashScreenView() == null) {
                        // Marking the element ready is what hasFinishedLoading reports.
                        getCollectionElement().setReady(true);
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }

                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);

                        // Set time displayed
                        _collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);

                        // Remove signal handler
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);

                        onFinishedLoading();
                    }
                }
            });

        }
    };
    /**
     * Only an accessState change triggers a redisplay, and it does not set _needsArticleUpdate, so
     * the pass re-checks entitlement without forcing an update.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                if ("accessState".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };


    /**
     * Reacts to sign-in and authentication changes. A sign-in forces an article update for any
     * article that is not FREE, since its access may have changed.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (final PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    _collectionEvents.updateMetrics(_collectionContext.getCollection());

                    if (_authenticationModel.isSignedIn()) {
                        // Recheck the display in case they just signed in
                        if (_article.getAccessState() != AccessState.FREE) {
                            _needsArticleUpdate = true;
                            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                        }
                    }
                } else if ("hasAuthentication".equals(change.getPropertyName())) {
                    // An authentication change only re-runs the display logic; no update is
                    // forced.
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // Copied into a new list so that adding the collection's product ids does not change
            // the article's own list.
            final List<String> productIds = new ArrayList<String>(_article.getProductIds());

            // Add the collection productIds to the article productIds.
            productIds.addAll(_collectionElement.getCollection().getProductIds());

            // Acts when any changed entitlement matches the article or its collection. For
            // example, changed ids ["a"], article ids ["b"] and collection ids ["a"] overlap on
            // "a", which forces an update and a redisplay.
            if (!Collections.disjoint(data, productIds)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_collectionContext.getCollection());
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };

    /**
     * When the preview allowance runs out and this article cannot be previewed, it tears down the
     * download and the content controller. This leaves _contentController null, so the next
     * display pass reaches the paywall check.
     */
    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewsDepleted && !_article.canPreview()) {
                        // We need to remove the article controller to show the paywall
                        cancelDownloadAndParse();

                        if (_contentController != null) {
                            View contentView = _contentController.getView();
                            // The content view is detached before its controller is unloaded.
                            _articleView.removeView(contentView);

                            // Unregister dwell manager connection
                            _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                            if (_collectionElement != null) {
                                _collectionElement.setReady(false);
                            }

                            _contentController.unloadController();
                            _contentController = null;

                            // Whenever the article controllers change, the Windows get invalidated.
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                }
            });
        }
    };

    /**
     * Must be called on the main thread, because it ends by calling updateArticleDisplay, which
     * throws otherwise.
     */
    ArticleViewController(CollectionContext collectionContext, CollectionElement collectionElement, Article article,
                          int distanceFromFocusElement, int viewableElementIndex, boolean visibleToUser, boolean preventContentLoading,
                          ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils,
                          SignalFactory signalFactory, ArticleViewUtils articleViewUtils) {

        super(collectionContext, collectionElement, article, distanceFromFocusElement, viewableElementIndex, preventContentLoading, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

        // The check is made on collectionElement, which is dereferenced later in this constructor
        // and by many handlers.
        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // The injected fields are null until this call, so nothing before it may use them,
        // including the superclass constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;

        // _viewFactory and _collectionContext come from the superclass constructor above.
        _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());

        // Subscribe to article
        _purgeManager.registerPurgeBlocker(_article, this, false);

        // Add the article change handler.
        _article.getChangedSignal().add(_articleChangeHandler);

        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Overrides the default of true with the result of articleViewUtils for this article and
        // its collection.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

        // Like the other registrations here, this handler is removed again in unloadController.
        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);

        // Add the entitlements changed signal handler.
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Set up the article display
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(Dimension maxDimension, int viewableElementIndex) {
        super.setMaxDimensions(maxDimension, viewableElementIndex);
        if (_contentController != null) {
            // Passes _maxDimension as updated by the superclass, not the argument itself.
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }

    /**
     * This method changes the visible elements based upon our acquired resources. Must be called on the main thread.
     *
     * @return true if a content controller was created and added to the view
     */
    boolean updateArticleDisplay() {
        // Touches views and non-volatile state, so it refuses to run anywhere but the main thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        boolean displayChanged = false;

        // Once a content controller exists or the controller is destroyed, the method does nothing
        // and returns false.
        if (_contentController == null && !_isDestroyed) {

            // Sampled once here for the update decision and the shared-resource lookup; the
            // entitlement check below asks the network again.
            boolean networkOnline = _networkUtils.isOnline();

            // Update the article if it is a shell, or if it needs an update and we are online.
            if (_article.isShell() || (_needsArticleUpdate && networkOnline)) {
                // While an update is running, repeated calls fall into this branch and do nothing,
                // until the removed handler clears the field.
                if (_articleUpdateOperation == null) {
                    showSplashScreen(true);

                    // Update meters
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    // Get the update operation from the operation factory
                    _articleUpdateOperation = _operationFactory
                            .createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());
                    if (getSplashScreenView() != null) {
                        // Passing a null text map leaves the splash without the downloading texts
                        // that the download path supplies.
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }

                    // Handle parse and download when finished
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

                    try {
                        // Runs on the background executor; completion arrives through
                        // _articleUpdateRemovedHandler.
                        _articleUpdateOperation.start(_backgroundExecutor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                    }
                }
            } else {
                // Reached when no update is needed or the device is offline. From here the article
                // either shows the paywall, shows its content, or starts a download.
                AccessState accessState = _article.getAccessState();

                // The paywall shows only if neither the collection nor the article is entitled
                // (the offline state is passed to both checks) and access is PROTECTED, or METERED
                // with no preview left. For example, a METERED article that cannot be previewed
                // and has no entitlement shows the paywall, while a FREE article never meets this
                // condition.
                if (!_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline())
                        && !_article.isEntitled(!_networkUtils.isOnline())
                        && (accessState == AccessState.PROTECTED || (accessState == AccessState.METERED && !_article.canPreview()))) {
                    // Show the paywall
                    showPaywall();

                    // Unregister displayed article
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                } else {
                    hidePaywall();

                    ManifestJsonDescriptor manifestJsonDescriptor = _article.getManifestJson();

                    // Content counts as on disk only when the article is installed and its shared
                    // resource objects are downloaded. Showing it also requires a manifest or a
                    // sideloaded article, and the article must be parsed.
                    boolean downloadedAndInstalled =
                            _article.isInstalled() && _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    boolean readyToShowController = downloadedAndInstalled &&
                                                    (manifestJsonDescriptor != null || _article.isSideloaded()) && _article.isParsed();

                    // With content loading prevented, a ready article is neither shown nor
                    // downloaded; setPreventContentLoading posts a new pass when the flag is
                    // lifted.
                    if (readyToShowController && !_preventContentLoading) {
                        synchronized (ArticleViewController.this) {
                            // Subscribe to subscribed shared resources
                            if (_sharedResources == null) {
                                if (_article.isSideloaded()) {
                                    // No need to load shared resources with sideloaded content
                                    _sharedResources = new ArrayList<SharedResource>();
                                } else {
                                    _sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJsonDescriptor, this,
                                        networkOnline, _purgeManager);

                                    // A null result means the shared resources are not available
                                    // yet, so the article is treated as not downloaded and falls
                                    // through to the download path.
                                    if (_sharedResources == null) {
                                        downloadedAndInstalled = false;
                                        readyToShowController = false;
                                    }
                                }
                            }
                        }

                        // Checked again because the shared-resource lookup above may have cleared
                        // it.
                        if (readyToShowController) {
                            DynamicContentContext dynamicContentContext = new DynamicContentContext(_collectionElement, _article,
                                _sharedResources);

                            _contentController = _controllerFactory.createArticleContentViewController(_collectionContext, dynamicContentContext,
                                _distanceFromFocusElement, _visibleToUser);

                            if (_contentController instanceof HtmlArticleContentViewController) {
                                // Force the splashscreen on
                                showSplashScreen(false);
                            }

                            // Dispatch immediately as well, in case the controller is already ready to display.
                            _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                            // If the controller is already ready, this call hides the splash and
                            // marks the element ready straight away.
                            _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());

                            // Give the max dimensions
                            _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());

                            // Add to view hierarchy
                            _articleView.addView(_contentController.getView(), 0);
                            // Added at index 0, so existing children of the article view draw
                            // above it; returning true makes the posted runnable tell the memory
                            // manager that windows changed.
                            displayChanged = true;

                            // We're sending this asynchronously so that all the layout changes have time to stabilise.
                            _threadUtils.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted rather than sent inline, so listeners see the layout
                                    // after the view insertion has settled.
                                    _finishedLayoutSignal.dispatch(ArticleViewController.this);
                                }
                            }, 0, true);
                        }
                    }

                    // Start download if needed
                    if (!readyToShowController) {
                        // If it isn't installed then display splash screen
                        if (!downloadedAndInstalled) {
                            // An article that is installed but not yet parsed, or whose shared
                            // resources are missing, downloads without a splash screen.
                            showSplashScreen(true);
                        }

                        downloadAndParseArticle();
                    }
                }
            }
        }

        return displayChanged;
    }

    /**
     * Requests a download for this article from the collection's download manager, unless content
     * loading is prevented. Only one request is tracked at a time; completion is handled by
     * _downloadAndParseRemovedHandler.
     */
    private void downloadAndParseArticle() {
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            if (MainApplication.isPerformance()) {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }
            synchronized (this) {
                if (_downloadAndParseOperation == null) {
                    // The cast assumes the download manager returns an OperationBucket.
                    _downloadAndParseOperation = (OperationBucket) _collectionContext.getCollectionDownloadManager()
                        .requestArticleDownload(_collectionContext.getCollection(), _collectionElement, _article, getViewableElementIndex(), false);

                    // Unregister displayed article
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    // Put the UI manager (into download mode)
                    if (getSplashScreenView() != null) {
                        // The state text map lets the splash show downloading or paused text as
                        // the operation changes state.
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }

                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);

                    // Run it immediately in case the download has already finished.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    /**
     * Stops tracking the current download, and cancels it with the download manager if it has not
     * finished. Clearing the field lets a later downloadAndParseArticle make a new request.
     */
    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                // We are going to destroy these handlers, we can remove them safely here
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);

                if (!_downloadAndParseOperation.isDone()) {
                    _collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    /**
     * Removes the four handlers and stops dwell timing, cancels any download, unloads the content
     * controller, then releases the article and shared-resource purge blockers.
     */
    @Override
    public void unloadController() {
        // Teardown mirrors the constructor registrations.
        super.unloadController();

        // Remove the event handlers
        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);

        // Unregister displayed article
        _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

        cancelDownloadAndParse();

        if (_contentController != null) {
            _contentController.unloadController();
        }

        // Unsubscribe from article
        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);

        // Unsubscribe from subscribed shared resources
        synchronized (ArticleViewController.this) {
            if (_sharedResources != null) {
                for (SharedResource sharedResource : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
                }
            }

            // Cleared under the lock so a completing download handler cannot add resources to a
            // list that has already been released.
            _sharedResources = null;
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocus, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocus, visibleToUser);
        _distanceFromFocusElement = distanceFromFocus;
        _visibleToUser = visibleToUser;

        if (_contentController != null ) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocus, visibleToUser);
        } else {
            // Maybe we need to update the controller. Use this handler so we don't have to instantiate a new Runnable.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setFragmentAdded(boolean added) {
        super.setFragmentAdded(added);

        if (_contentController != null) {
            _contentController.setFragmentAdded(added);
        }
    }

    @Override
    void updateFlattenedArticlePosition(int collectionDistanceFromFocusElement) {
        // Update the NavigationController
        if (collectionDistanceFromFocusElement != 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
            NavigationController navigationController = _collectionContext.getNavigationController();
            NavigationController.ArticleBoundary newBoundary = collectionDistanceFromFocusElement < 0
                    ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
            navigationController.setArticlePosition(_collectionElement, newBoundary);
        }
    }

    @Override
    void setImmediateVisibility(boolean immediateVisibility) {
        super.setImmediateVisibility(immediateVisibility);

        // Forwards only on a real change, keeping _visibleToUser in step with what the content
        // controller was last told.
        if (_visibleToUser != immediateVisibility) {
            // If the visibility in the view pager changes, we need to change the visibility controllers
            _visibleToUser = immediateVisibility;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(immediateVisibility);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // An article without content reports true without adding an estimate; otherwise the
        // content controller's answer is used.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, lifecycleState);
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        // Counts as finished once a content controller exists, not merely when the download
        // operation completes.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading() {
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        // The old value is read before the superclass overwrites _preventContentLoading, so the
        // true to false change can be detected.
        boolean oldValue = this._preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);

        // If we no longer had preventContentLoading, start loading the article
        if (oldValue && !preventContentLoading) {
            // Loading starts through the same display pass that was skipped while the flag was
            // set.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    public EntityView getView() {
        return _articleView;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The superclass may return null; a bundle is created only when there is content state to
        // store.
        Bundle bundle = super.onSaveInstanceState();

        // Save the state of the content controller
        if (_contentController != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }

            // Saved under the key that onRestoreInstanceState reads back.
            bundle.putBundle("content_controller_state", _contentController.onSaveInstanceState());
        }

        // Logs both hash codes in hex, using 0 when there is no bundle.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)", hashCode(), (bundle != null ? bundle.hashCode() :0));
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onRestoreInstanceState(%x)", hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() :0));

        // Restore the state of the content controller
        if (_contentController != null && savedInstanceState != null) {
            Bundle contentControllerState = savedInstanceState.getBundle("content_controller_state");
            _contentController.onRestoreInstanceState(contentControllerState);
        }

    }
}
