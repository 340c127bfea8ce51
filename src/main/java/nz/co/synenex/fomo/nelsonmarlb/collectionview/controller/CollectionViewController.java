/*
 * Resolves a LoadAt on a background executor, then builds the collection context on the UI thread
 * and subscribes to its scroll position. Each position change, memory invalidation or resize
 * brings the map of entity controllers into line with a window around the focused element. The
 * same step updates the collection view's pages and runs a memory-budgeted lifecycle pass. The
 * controller, distance and index maps, the focus fields and the splash are handled on the UI
 * thread, while the resolution and load-more tasks run on executor threads and hand their results
 * back through runOnUiThread. onDestroy sets a flag that every later callback checks, removes the
 * subscriptions and unloads all controllers, so it must be the last call.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory;

/**
 * Drives one CollectionFragment. It resolves the fragment's LoadAt to the collection element to
 * show (off the main thread, since finding a navto target may ask the server; a publication or
 * collection not yet downloaded is fetched behind a splash screen that offers a retry), builds the
 * CollectionContext, and keeps one entity controller for each viewable element within two of the
 * focused one, their views side by side in the CollectionView. When the scroll position moves,
 * controllers that fall out of that window are unloaded, new ones are made, and every controller
 * learns its distance from the focus; then a lifecycle pass hands each its window locations and
 * the memory budget. Neighbours of the focus load once the focused element has loaded; further
 * ones wait.
 */
public class CollectionViewController implements CollectionView.Listener {

    /**
     * Controllers are kept for elements at most this far from the focused one.
     */
    private static final int WINDOW = 2;

    /**
     * Filled by the application graph in the constructor; the calls below rely on them being set
     * first.
     */
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ApplicationDownloadManager _applicationDownloadManager;
    @Inject AuthenticationModel _authenticationModel;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject PinManager _pinManager;
    @Inject OperationManager _operationManager;
    @Inject OperationFactory _operationFactory;

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private final CollectionView _collectionView;
    private final LoadAt _loadAt;

    /**
     * Both stay null until onCollectionElementResolved runs. Until then updateControllers and
     * onPageSelected do nothing, and the invalidation handler uses the null context as its signal
     * to resolve again.
     */
    private CollectionContext _collectionContext = null;
    private CollectionScrollPositionManager _scrollPositionManager = null;

    /**
     * _controllers holds one controller per element in the window, and _distances and _indexes are
     * keyed by those same controllers. All three are filled together in updateControllers and
     * emptied together through unloadController, so the key sets of the last two match the values
     * of the first.
     */
    private final Map<CollectionElement, AbstractEntityViewController> _controllers = new HashMap<CollectionElement, AbstractEntityViewController>();
    private final Map<AbstractEntityViewController, Integer> _distances = new HashMap<AbstractEntityViewController, Integer>();
    private final Map<AbstractEntityViewController, Integer> _indexes = new HashMap<AbstractEntityViewController, Integer>();
    /**
     * Identity of the focused element. _focusLoaded is reset whenever that element changes, and
     * onFocusLoaded sets it once; while it is false, the neighbours are kept from loading.
     */
    private CollectionElement _focusElement = null;
    private boolean _focusLoaded = false;
    /**
     * Null until the collection view reports a positive width and height.
     */
    private Dimension _viewDimension = null;
    /**
     * Mirrored onto every entity controller, and runLifecyclePass returns early while it is false.
     */
    private boolean _isFragmentAdded = true;
    /**
     * Set once by onDestroy; every posted callback checks it, so nothing acts after teardown.
     */
    private volatile boolean _isDestroyed = false;
    /**
     * Written on both the UI thread and the load-more task's thread, which is why it is volatile.
     */
    private volatile boolean _isLoadingMore = false;
    /**
     * Keeps two resolutions from running at once: resolveLoadAt only submits when it can flip the
     * flag from false to true, and the runnable's finally resets it after any early return or
     * exception.
     */
    private final AtomicBoolean _isResolving = new AtomicBoolean(false);
    /**
     * Created on first use, reused across retries, and removed only after an operation completes.
     */
    private SplashScreenView _loadingSplash = null;
    /**
     * Kept for the controller's lifetime, so each entity controller made later, even after
     * scrolling, looks up its own key in this bundle.
     */
    private Bundle _savedState = null;

    public CollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment fragment,
                                    CollectionView collectionView, LoadAt loadAt) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _collectionView = collectionView;
        _loadAt = loadAt;

        // The listener and both memory signals are registered here and removed again in onDestroy.
        _collectionView.setListener(this);
        _memoryManager.getInvalidateReservedMemorySignal().add(_lifecycleInvalidatedHandler);
        _memoryManager.getOutOfMemorySignal().add(_lifecycleInvalidatedHandler);

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) loading %s", hashCode(), loadAt);
        // Started only after the listener and the signals are in place; the result comes back
        // later on the UI thread.
        resolveLoadAt();
    }

    private void resolveLoadAt() {
        if (_isResolving.compareAndSet(false, true)) {
            _executor.execute(_resolveLoadAtRunnable);
        }
    }

    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Finds the element to show and, for a link, the target inside it. Runs in the background.
     */
    private final Runnable _resolveLoadAtRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Before the first download the publication is a shell without top-level content
                // or search link; the top-level content and a search wait for it.
                LoadAt.Type type = _loadAt.getType();
                if (type == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT || type == LoadAt.Type.LOAD_VIA_SEARCH) {
                    Publication current = MainApplication.getPublication().getCurrent();
                    // The refresh operation is shown on the splash, and this run waits for it to
                    // finish.
                    if (current.isShell() || current.getTopLevelContent() == null) {
                        // On failure the splash stays up with its retry and this run ends, leaving
                        // no context; the finally block still clears _isResolving, so a later
                        // retry can start.
                        if (!waitWithLoadingSplash(current.refresh())) {
                            return;
                        }
                    }
                }

                CollectionElement element = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
                // With no element nothing is posted, so the fragment stays empty until an
                // invalidation signal triggers another resolution.
                if (element == null) {
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "No collection element found for %s", _loadAt);
                    return;
                }

                UnversionedReference<Publication> publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
                // Falls back to the application's publication when the LoadAt names none.
                if (publication == null) {
                    publication = MainApplication.getPublication();
                }

                CollectionElement drawerElement;
                // For these three types the shown element is also the drawer. Other types try, in
                // order, the LoadAt's top-level element, the publication's top-level content and
                // finally the shown element itself.
                if (type == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT || type == LoadAt.Type.LOAD_VIA_SIDELOADING
                        || type == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
                    drawerElement = element;
                } else {
                    drawerElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
                    if (drawerElement == null && publication != null && publication.getCurrent() != null) {
                        drawerElement = publication.getCurrent().getTopLevelContent();
                    }
                    if (drawerElement == null) {
                        drawerElement = element;
                    }
                }

                // A link naming a collection is looked up in the drawer collection.
                LoadAt.CollectionTarget parentTarget = _loadAt.getParentTarget();
                if (parentTarget != null) {
                    // Assumes the drawer's content is a Collection. A synchronous load with
                    // LOAD_VIA_FIND_ELEMENT for the target runs before findElement searches the
                    // loaded chunks by name.
                    Collection drawerCollection = (Collection) drawerElement.getContentElement();
                    drawerCollection.loadAtSync(new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, parentTarget));
                    CollectionElement found = findElement(drawerCollection, parentTarget.name);
                    if (found != null) {
                        // If no element has that name, the element from the LoadAt is kept and
                        // only a warning is logged.
                        element = found;
                    } else {
                        DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Collection %s not found", parentTarget.name);
                    }
                }

                Collection collection = (Collection) element.getContentElement();
                // Sideloaded collections skip the refresh even when they are shells.
                if (collection.isShell() && !collection.isSideloaded()) {
                    if (!waitWithLoadingSplash(collection.refresh())) {
                        return;
                    }
                }

                // A link naming an article opens with that article in focus.
                LoadAt.Target childTarget = _loadAt.getChildTarget();
                // Search results skip this step and keep whatever scroll position the element
                // already has.
                if (childTarget != null && type != LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
                    collection.loadAtSync(new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, childTarget));
                    // The position is set on the element before the context is built from it; the
                    // descriptor names this controller as the caller and asks for no animation.
                    element.setScrollPosition(new CollectionScrollPosition(childTarget.name),
                            new NavigationController.ScrollDescriptor(CollectionViewController.this, false), false);
                }

                // Final copies so the posted runnable can read them. isDirectOpenTo is true
                // whenever a child target exists, search results included.
                final CollectionElement collectionElement = element;
                final CollectionElement drawerCollectionElement = drawerElement;
                final UnversionedReference<Publication> publicationReference = publication;
                final boolean isDirectOpenTo = childTarget != null;
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCollectionElementResolved(collectionElement, publicationReference, drawerCollectionElement, isDirectOpenTo);
                    }
                });
            } catch (Throwable t) {
                // Any failure, including an interrupted wait, is only logged and leaves no
                // context; a later invalidation signal calls resolveLoadAt again.
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, t, "Failed to load %s", _loadAt);
            } finally {
                _isResolving.set(false);
            }
        }
    };

    /**
     * Shows the operation on a splash screen over the collection view and waits for it. On
     * success the splash goes; on failure it stays with the error and a retry button, whose tap
     * starts the resolution again.
     *
     * @return true if the operation completed
     */
    private boolean waitWithLoadingSplash(final Operation<?> operation) throws InterruptedException {
        // The splash is created once and then reused, so after a retry the same view shows the new
        // operation.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_loadingSplash == null) {
                    _loadingSplash = _viewFactory.createSplashScreenView(_activity, _collectionView);
                    _collectionView.addView(_loadingSplash);
                }
                _loadingSplash.setVisibility(View.VISIBLE);
                _loadingSplash.setOperation(operation, null);
            }
        });
        try {
            // This blocks the calling background thread. An OperationException is only logged, and
            // the outcome is read from the operation's state instead.
            operation.waitForCompletion();
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Loading failed for %s", _loadAt);
        }
        // Any state other than COMPLETED counts as failure, and then the splash stays up.
        boolean completed = operation.getState() == OperationState.COMPLETED;
        if (completed) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_loadingSplash != null) {
                        _collectionView.removeView(_loadingSplash);
                        _loadingSplash = null;
                    }
                }
            });
        }
        return completed;
    }

    /**
     * Walks the chunks in order and each chunk's cloned element list, returning the first element
     * whose content name equals name, or null if none does. name must not be null, since equals is
     * called on it.
     */
    private static CollectionElement findElement(Collection collection, String name) {
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : chunk.getElementsClone()) {
                ContentElement content = element.getContentElement();
                if (content != null && name.equals(content.getName())) {
                    return element;
                }
            }
        }
        return null;
    }

    private void onCollectionElementResolved(CollectionElement element, UnversionedReference<Publication> publication,
                                             CollectionElement drawerElement, boolean isDirectOpenTo) {
        // The fragment may have been destroyed while the background resolution was still running.
        if (_isDestroyed) {
            return;
        }
        _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController, element, publication,
                drawerElement, _fragment, _applicationDownloadManager, isDirectOpenTo);
        _scrollPositionManager = _collectionContext.getScrollPositionManager();
        _scrollPositionManager.getPositionChangedSignal().add(_positionChangedHandler);

        _collectionView.setHorizontalScrollEnabled(_collectionContext.getCollection().isHorizontalNavigationEnabled());

        // Only the fragment the activity has in focus passes its context to the activity, so a
        // fragment lower in the stack does not replace it.
        if (_activity.getFocusCollectionFragment() == _fragment) {
            _activity.setCollectionContext(_collectionContext);
        }
        // The first update scrolls the view to the focus without animation.
        updateControllers(false, true);
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Origins of any other type give no animation and always scroll the view to the focus.
            final NavigationController.ScrollDescriptor descriptor = change.getOrigin() instanceof NavigationController.ScrollDescriptor
                    ? (NavigationController.ScrollDescriptor) change.getOrigin() : null;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A change the collection view made itself is already on its way to the screen.
                    boolean fromCollectionView = descriptor != null && descriptor.caller == _collectionView;
                    updateControllers(descriptor != null && descriptor.animate, !fromCollectionView);
                }
            });
        }
    };

    /**
     * Brings the controllers in line with the scroll position and, unless told not to, the
     * collection view to the focused page. Main thread only.
     */
    private void updateControllers(boolean animate, boolean scrollToFocus) {
        if (_isDestroyed || _scrollPositionManager == null) {
            return;
        }
        CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        // A copy, with null treated as an empty list, so the steps below work on one fixed list.
        List<CollectionElement> elements = position.getViewableElements() != null
                ? new ArrayList<CollectionElement>(position.getViewableElements()) : new ArrayList<CollectionElement>();
        // Clamps the focus index into the list: with 5 elements a focus of 7 becomes 4 and a focus
        // of -1 becomes 0.
        int focusIndex = Math.max(0, Math.min(elements.size() - 1, position.getFocusIndex()));

        if (elements.isEmpty()) {
            // With nothing viewable, every controller is unloaded and the focus is cleared.
            unloadControllers(new ArrayList<CollectionElement>());
            _focusElement = null;
            _collectionView.setPageRange(0, 0);
            return;
        }

        CollectionElement focusElement = elements.get(focusIndex);
        // Compared by identity; a new focus must finish loading before its neighbours may load.
        if (focusElement != _focusElement) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus moves to %s (%d)", focusElement.getContentElement().getName(), focusIndex);
            _mediaManager.onFocusEntityChanged();
            _focusElement = focusElement;
            _focusLoaded = false;
        }

        // Window bounds: with 10 elements, a focus of 1 gives 0 to 3 and a focus of 9 gives 7 to
        // 9.
        int first = Math.max(0, focusIndex - WINDOW);
        int last = Math.min(elements.size() - 1, focusIndex + WINDOW);
        unloadControllers(elements.subList(first, last + 1));

        for (int i = first; i <= last; i++) {
            CollectionElement element = elements.get(i);
            int distance = i - focusIndex;
            // Distance 0 is never held back, distance ±1 is held back until the focus has loaded,
            // and distance ±2 is always held back.
            boolean preventLoading = Math.abs(distance) > 1 || (distance != 0 && !_focusLoaded);

            AbstractEntityViewController controller = _controllers.get(element);
            if (controller == null) {
                // A new controller gets its distance, its index, whether it is focused and whether
                // loading is held back. Its view is added to the collection view and its finished
                // signal is observed.
                controller = _controllerFactory.createEntityViewController(_collectionContext, element, distance, i,
                        distance == 0, preventLoading);
                _controllers.put(element, controller);
                controller.setFragmentAdded(_isFragmentAdded);
                controller.getFinishedLoadingSignal().add(_finishedLoadingHandler);
                _collectionView.addEntityView(controller.getView());
                // The saved bundle is looked up by the element's id key, so the state follows the
                // element and not its position.
                if (_savedState != null) {
                    Bundle state = _savedState.getBundle(stateKey(element));
                    if (state != null) {
                        controller.onRestoreInstanceState(state);
                    }
                }
            } else {
                controller.setPreventContentLoading(preventLoading);
            }
            _distances.put(controller, distance);
            _indexes.put(controller, i);

            // These values are sent on every pass, because an element's index and distance change
            // as the focus or the list moves.
            controller.setMaxDimensions(_viewDimension, i);
            controller.setDistanceFromFocusCollectionElement(distance, distance == 0);
            controller.setImmediateVisibility(distance == 0);
            controller.updateFlattenedArticlePosition(distance);
            if (distance != 0) {
                controller.setArticleScaleToDefault();
            }
            // Covers a focus that had finished loading before it became the focus, since its
            // finished signal was then handled while its distance was not 0.
            if (distance == 0 && controller.hasFinishedLoading()) {
                onFocusLoaded();
            }
        }

        // The page range spans every viewable element, not only those in the window that have
        // controllers.
        _collectionView.setPageRange(0, elements.size() - 1);
        if (scrollToFocus) {
            _collectionView.scrollToPage(focusIndex, animate);
        }

        // Runs after the distances are updated, because the pass sorts by them.
        runLifecyclePass();
        loadMoreIfNeeded(position.getChunk(), focusIndex, elements.size());
    }

    /**
     * Unloads the controllers of elements not in the given list.
     */
    private void unloadControllers(List<CollectionElement> keep) {
        // Iterates over a copy of the keys because entries are removed along the way;
        // keep.contains compares with equals.
        for (CollectionElement element : new ArrayList<CollectionElement>(_controllers.keySet())) {
            if (!keep.contains(element)) {
                AbstractEntityViewController controller = _controllers.remove(element);
                unloadController(controller);
            }
        }
    }

    private void unloadController(AbstractEntityViewController controller) {
        // The handler and the map entries go before the unload, so this controller drops out of
        // later lifecycle passes and focus checks.
        controller.getFinishedLoadingSignal().remove(_finishedLoadingHandler);
        _distances.remove(controller);
        _indexes.remove(controller);
        controller.unloadController();
        _collectionView.removeEntityView(controller.getView());
    }

    private final Signal.Handler<AbstractEntityViewController> _finishedLoadingHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(final AbstractEntityViewController controller) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The distance is null once the controller has been unloaded, so late signals
                    // from it are ignored.
                    Integer distance = _distances.get(controller);
                    if (distance != null && distance == 0) {
                        onFocusLoaded();
                    }
                }
            });
        }
    };

    /**
     * Once the focused element has loaded, its neighbours may load too.
     */
    private void onFocusLoaded() {
        if (_focusLoaded) {
            return;
        }
        _focusLoaded = true;
        // Hides the fragment's transition view once the focused content has loaded.
        _fragment.hideTransitionView();
        // Only the neighbours at ±1 are released here; those at ±2 stay held back.
        for (Map.Entry<AbstractEntityViewController, Integer> entry : new ArrayList<Map.Entry<AbstractEntityViewController, Integer>>(_distances.entrySet())) {
            if (Math.abs(entry.getValue()) == 1) {
                entry.getKey().setPreventContentLoading(false);
            }
        }
    }

    /**
     * Hands every controller its window locations, nearest the focus first, while the memory
     * manager tallies what they will hold. Content that does not fit stays outside.
     */
    private void runLifecyclePass() {
        // A fragment that is not on screen keeps its content as it is.
        if (_isDestroyed || !_isFragmentAdded || _controllers.isEmpty() || _memoryManager.isMemoryPassActive()) {
            return;
        }
        // Sorted nearest first; Collections.sort is stable, so controllers at the same distance
        // keep the unspecified order of the HashMap's key set.
        List<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>(_distances.keySet());
        Collections.sort(controllers, new Comparator<AbstractEntityViewController>() {
            @Override
            public int compare(AbstractEntityViewController a, AbstractEntityViewController b) {
                return Math.abs(_distances.get(a)) - Math.abs(_distances.get(b));
            }
        });

        // The finally block ends the memory pass even if a controller throws.
        _memoryManager.startMemoryPass();
        try {
            for (AbstractEntityViewController controller : controllers) {
                // Every controller is told a pass is starting before any of them is given a
                // location.
                controller.onLifecycleUpdateStarting();
            }
            for (AbstractEntityViewController controller : controllers) {
                WindowSize windowSize = controller.getWindowSize();
                windowSize.reset();
                controller.updateWindowSize(windowSize);
                for (WindowLocation location : windowSize.getLocations(_distances.get(controller))) {
                    IContentLifecycle.LifecycleState state = IContentLifecycle.LifecycleState.OUTSIDE;
                    // A disabled location, or an estimate the memory manager refuses, leaves that
                    // location OUTSIDE; because controllers nearest the focus go first, they get
                    // the budget first.
                    if (location.isEnabled() && controller.addMemoryEstimate(location)) {
                        state = location.getLifecycleState();
                    }
                    controller.setContentLifecycle(location, state);
                }
            }
        } finally {
            _memoryManager.endMemoryPass();
        }
    }

    /**
     * Windows were invalidated (new content, memory, a retry button): every controller hears its
     * distance again, which retries what failed, and a new lifecycle pass runs. Before there is a
     * context, the loading is tried again.
     */
    private final Signal.Handler<Void> _lifecycleInvalidatedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_isDestroyed) {
                        return;
                    }
                    // With no context yet, this signal works as a retry of the resolution.
                    if (_collectionContext == null) {
                        resolveLoadAt();
                    } else {
                        // No scroll to the focus, so the view stays where the user left it.
                        updateControllers(false, false);
                    }
                }
            });
        }
    };

    /**
     * Asks for the next (or previous) page of elements when the focus nears the end of those
     * loaded.
     */
    private void loadMoreIfNeeded(final ISignalingPagedChunk chunk, int focusIndex, int size) {
        if (chunk == null || chunk.isComplete() || _isLoadingMore) {
            return;
        }
        final ISignalingPagedChunk.LoadMoreOption option;
        // With 10 elements and WINDOW 2, a focus of 7 or more asks for the next page and a focus
        // of 2 or less asks for the previous one; the next page is checked first.
        if (focusIndex + WINDOW >= size - 1 && chunk.getNextPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.NEXT;
        } else if (focusIndex - WINDOW <= 0 && chunk.getPrevPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.PREV;
        } else {
            return;
        }
        // Set before the task is submitted and cleared in its finally block, so at most one
        // load-more runs at a time.
        _isLoadingMore = true;
        final Collection collection = _collectionContext.getCollection();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null operation means there is nothing to wait for.
                    Operation<?> operation = collection.loadMoreElements(chunk, option);
                    if (operation != null) {
                        operation.waitForCompletion();
                    }
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.CHUNKS, e, "Failed to load more elements of %s", collection.getName());
                } finally {
                    _isLoadingMore = false;
                }
            }
        });
    }

    /**
     * The user settled on a page of the collection view.
     */
    @Override
    public void onPageSelected(int pageIndex) {
        if (_scrollPositionManager == null) {
            return;
        }
        List<CollectionElement> elements = _scrollPositionManager.getScrollPosition().getViewableElements();
        if (elements != null && pageIndex >= 0 && pageIndex < elements.size()) {
            // Out-of-range pages are ignored. The collection view is named as the caller so that
            // the position handler does not scroll the view back.
            _scrollPositionManager.setScrollPosition(elements.get(pageIndex), new NavigationController.ScrollDescriptor(_collectionView, false), false);
        }
    }

    @Override
    public void onCollectionViewSizeChanged(int width, int height) {
        // A zero or negative size becomes null, and every current controller gets the new value
        // along with its index.
        _viewDimension = (width > 0 && height > 0) ? new Dimension(width, height) : null;
        for (Map.Entry<AbstractEntityViewController, Integer> entry : new ArrayList<Map.Entry<AbstractEntityViewController, Integer>>(_indexes.entrySet())) {
            entry.getKey().setMaxDimensions(_viewDimension, entry.getValue());
        }
    }

    /**
     * The fragment came to the front again: the HUD follows its focused element.
     */
    public void onResume() {
        if (_focusElement != null) {
            AbstractEntityViewController controller = _controllers.get(_focusElement);
            // Only a focused element with a controller and content updates the HUD.
            if (controller != null && controller.getContentElement() != null) {
                _hudViewController.setFocusContent(_focusElement, controller.getContentElement());
            }
        }
    }

    public void setFragmentAdded(boolean added) {
        _isFragmentAdded = added;
        for (AbstractEntityViewController controller : new ArrayList<AbstractEntityViewController>(_controllers.values())) {
            controller.setFragmentAdded(added);
        }
        // Runs a pass when the fragment is added; when it is removed, the pass returns early and
        // the content is left as it is.
        runLifecyclePass();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only elements in the current window have controllers, so only their states are saved; a
        // null state adds no entry.
        for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
            Bundle state = entry.getValue().onSaveInstanceState();
            if (state != null) {
                outState.putBundle(stateKey(entry.getKey()), state);
            }
        }
    }

    /**
     * The saved states are handed to the controllers as they are made.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        _savedState = savedInstanceState;
    }

    private static String stateKey(CollectionElement element) {
        // For example, an element with id 42 is stored under entity_state_42.
        return "entity_state_" + element.getId();
    }

    public void onDestroy() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x).onDestroy", hashCode());
        // The flag is set first so that callbacks already posted see it and return.
        _isDestroyed = true;
        _collectionView.setListener(null);
        _memoryManager.getInvalidateReservedMemorySignal().remove(_lifecycleInvalidatedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_lifecycleInvalidatedHandler);
        for (AbstractEntityViewController controller : new ArrayList<AbstractEntityViewController>(_controllers.values())) {
            unloadController(controller);
        }
        _controllers.clear();
        // The scroll position manager is set together with the context, so it is non-null here.
        if (_collectionContext != null) {
            _scrollPositionManager.getPositionChangedSignal().remove(_positionChangedHandler);
            _collectionContext.onDestroy();
        }
    }
}
