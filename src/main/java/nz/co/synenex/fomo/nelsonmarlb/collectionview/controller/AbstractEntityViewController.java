/*
 * Base controller for the view of one collection element. It tracks the element's distance from
 * the focused element, its visibility and whether it has been destroyed, and it stacks splash
 * screen, paywall and update pill overlays onto the subclass's EntityView. Subclasses report
 * progress through onFinishedDownloading and onFinishedLoading, which dispatch signals carrying
 * this controller; showPaywall dispatches the layout signal. Publication or top-level-content
 * version changes reach the two change handlers, which call updateUpdatePill. That call either
 * shows or hides the pill on the UI thread, or applies the update and restarts CollectionActivity.
 * The @Inject fields are filled by the members injector after construction, so the pill and
 * preference code needs that injection done first.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.EntityView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Subclasses supply the view, the lifecycle handling and the download and load state; this class
 * holds the shared focus, visibility and overlay logic.
 */
public abstract class AbstractEntityViewController {
    private ContentElement _contentElement = null;
    protected final CollectionElement _collectionElement;
    /**
     * Only ever assigned here, so getWindowSize hands every caller the same instance.
     */
    private WindowSize _windowSize = new WindowSize();
    protected Dimension _maxDimension = null;
    private boolean _isVisible = false;
    /**
     * Volatile because it can be read off the thread that calls unloadController; it goes from
     * false to true once, and a second unload throws.
     */
    protected volatile boolean _isDestroyed = false;
    protected final CollectionContext _collectionContext;
    protected boolean _isFragmentAdded = true;
    /**
     * These three signals are created in the constructor and dispatched with this controller as
     * the payload, so one listener can serve many controllers.
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;

    /**
     * The distance from the focused content element. Focused has a distance of 0. Map layout can have
     * multiple elements with the same distance.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    /**
     * The index of this CollectionElement within the collection joins list. Note that Map layout may
     * have this at a different index.
     */
    private int _viewableElementIndex = -1;
    protected final ViewFactory _viewFactory;
    private SplashScreenView _splashScreenView = null;
    private boolean _splashScreenMetadataShown = false;
    private PaywallView _paywallView = null;
    protected UpdatePill _updatePill = null;
    @Inject ChromeCustomization _chromeCustomization;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected boolean _isUpdatePillShown = false;
    protected final DeviceUtils _deviceUtils;
    @Inject PreferencesService _preferencesService;
    @Inject AuthenticationModel _authenticationModel;
    /**
     * Volatile so a change made through setPreventContentLoading is seen by subclass work on other
     * threads.
     */
    protected volatile boolean _preventContentLoading = false;

    /**
     * collectionContext is the only argument checked here; the others are stored as given.
     */
    public AbstractEntityViewController(CollectionContext collectionContext, CollectionElement
            collectionElement, ContentElement contentElement, int distanceFromFocusElement,
                                        int viewableElementIndex, boolean preventContentLoading,
                                        ViewFactory viewFactory, BackgroundExecutor
                                                backgroundExecutor, ThreadUtils threadUtils,
                                        DeviceUtils deviceUtils, SignalFactory signalFactory) {
        if (collectionContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        _collectionContext = collectionContext;
        _distanceFromFocusElement = distanceFromFocusElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;
        _finishedDownloadingSignal = signalFactory.createSignal();
        _finishedLoadingSignal = signalFactory.createSignal();
        _finishedLayoutSignal = signalFactory.createSignal();
        // Runs last because setContentElement calls isFocused, which reads
        // _distanceFromFocusElement and _collectionContext. A null contentElement is a no-op here,
        // because the field also starts null and the reference comparison fails, so the log line
        // that dereferences it is skipped.
        setContentElement(contentElement);
    }

    /**
     * The view is re-laid out only for non-null dimensions when the dimensions or the index
     * changed. Controllers sit side by side at a left margin of width times index: for width 768
     * and index 2 that is 1536. The index is stored even when the dimensions are null. getView
     * must be non-null on this path.
     */
    void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        if (maxDimensions != null && (! maxDimensions.equals(_maxDimension) || _viewableElementIndex != viewableElementIndex)) {
            _maxDimension = maxDimensions;
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            p.leftMargin = _maxDimension.width * viewableElementIndex;
            View view = getView();
            view.setLayoutParams(p);
        }
        if (_viewableElementIndex != viewableElementIndex) {
            _viewableElementIndex = viewableElementIndex;
        }
    }

    /**
     * Visibility is always taken from the caller, but the HUD is told about focus only when the
     * distance changes to 0 and the fragment is still added. Unlike isFocused, this path does not
     * check that the fragment is the activity's focus fragment.
     */
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        _isVisible = visibleToUser;
        if (distanceFromFocusElement != _distanceFromFocusElement) {
            _distanceFromFocusElement = distanceFromFocusElement;
            if (_distanceFromFocusElement == 0 && _isFragmentAdded) {
                    _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    /**
     * This value is used internally to check the view controller is still
     * hooked up after pause / stop.
     */
    public void setFragmentAdded(boolean isFragmentAdded) {
        _isFragmentAdded = isFragmentAdded;
    }

    /**
     * Compares by reference, so an equal but distinct element still replaces the field and may
     * refresh the HUD. The log line dereferences the new element, so a non-null current element
     * must not be replaced with null.
     */
    protected void setContentElement(ContentElement contentElement) {
        if (_contentElement != contentElement) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) setContentElement %s", this.getClass().getSimpleName(), hashCode(), contentElement.getEntityId());
            _contentElement = contentElement;
            if (isFocused()) {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public abstract EntityView getView();

    void setArticleScaleToDefault() {
    }

    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
    }

    void setImmediateVisibility(boolean visibleToUser) {
        _isVisible = visibleToUser;
    }

    /**
     * Calling this twice throws IllegalStateException. Resetting the distance to Integer.MAX_VALUE
     * makes isFocused false from then on, and clearing _isVisible makes the hide methods skip
     * animations.
     */
    public void unloadController() {
        if (_isDestroyed) {
            throw new IllegalStateException("Controller is already destroyed. Should not be destroyed twice.");
        }
        _isDestroyed = true;

        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }

    abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state);

    WindowSize getWindowSize() {
        return _windowSize;
    }

    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    /**
     * When set to true, we consider this View to be Visible to the User. Note that this may be
     * invalid if Immediate Visibility hasn't been updated immediately after setDistanceFromFocus.
     */
    protected boolean isVisible() {
        return _isVisible;
    }

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    /**
     * Both conditions are needed: a distance of 0 is local to this controller's fragment, so the
     * fragment must also be the activity's focus collection fragment.
     */
    protected boolean isFocused() {
        return _distanceFromFocusElement == 0 && _collectionContext.getFragment() == _collectionContext.getActivity().getFocusCollectionFragment();
    }

    /**
     * Takes one vertical slice from the caller's shared window size, so each controller handled in
     * a pass consumes its own slice.
     */
    void updateWindowSize(WindowSize maxSize) {
        maxSize.consumeVerticalSlice();
    }

    void onLifecycleUpdateStarting() {
    }

    /**
     * Add the given content element to the budget. This is not necessarily the content element displayed by this view
     * controller, but it needs to coincide with the set of content elements that are loaded / unloaded to release memory.
     *
     * @param windowLocation the window location
     * @return true if the estimate added ok, false otherwise
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // The default adds nothing and always reports success; subclasses that hold content
        // override it.
        return true;
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /**
     * Declared final so subclasses can only trigger the dispatch, not change it; a null content
     * element is logged as null instead of throwing.
     */
    protected final void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s", (_contentElement == null) ? null
                : _contentElement.getName());
        _finishedDownloadingSignal.dispatch(this);
    }

    protected final void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s", (_contentElement == null) ? null
                : _contentElement.getName());
        _finishedLoadingSignal.dispatch(this);
    }

    Signal<AbstractEntityViewController> getFinishedLoadingSignal() {
        return _finishedLoadingSignal;
    }

    Signal<AbstractEntityViewController> getFinishedLayoutSignal() {
        return _finishedLayoutSignal;
    }

    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getPaywallTitle() {
        return null;
    }
    protected String getAuthor() {
        return null;
    }

    /**
     * The first call creates the splash view. With no paywall, the index
     * FrameLayout.LayoutParams.MATCH_PARENT (-1) makes addView append it on top. With a paywall,
     * it is inserted at the paywall's index, which pushes the paywall above it. Later calls only
     * make it visible again.
     */
    protected void showSplashScreen(boolean updateContent) {
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(), getView());
            getView().addView(_splashScreenView, (_paywallView == null) ? FrameLayout.LayoutParams.MATCH_PARENT : getView().indexOfChild(_paywallView));
        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }
        // Title and content are applied at most once per controller, on the first call with
        // updateContent true, even if the splash is hidden and shown again.
        if (updateContent && ! _splashScreenMetadataShown) {
            _splashScreenMetadataShown = true;
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setContentElement(_contentElement);
        }
    }

    /**
     * Animates only when the controller is visible and the splash is attached to a window;
     * otherwise it is set to GONE at once, with no animation.
     */
    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);
            } else {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * The paywall is created once and appended with index -1, so it sits above the splash screen.
     * This path logs the content element's entity id and so needs a non-null content element.
     * Every call, new or reused, refreshes the authentication state, marks the collection element
     * as paywalled and dispatches the layout signal.
     */
    protected void showPaywall() {
        if (_paywallView == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).showPaywall for %s", this.getClass().getSimpleName(), hashCode(), _contentElement.getEntityId());
            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(), getView(), _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setContentElement(_contentElement);
            getView().addView(_paywallView, FrameLayout.LayoutParams.MATCH_PARENT);

            // Fade the paywall in when visible; otherwise just hide the splash screen.
            if (_isVisible) {
                // A 500 ms fade from fully transparent to opaque, played once; its end handler
                // clears the animation and then fades away the splash underneath.
                AlphaAnimation a = new AlphaAnimation(0f, 1f);
                a.setDuration(500);
                a.setFillAfter(true); // Tell it to persist after the animation ends
                a.setRepeatCount(0);
                a.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anAnimation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anAnimation) {
                        _paywallView.clearAnimation();
                        if (_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation anAnimation) {
                    }

                });
                _paywallView.setAnimation(a);
            } else if (_splashScreenView != null) {
                _splashScreenView.setVisibility(View.GONE);
            }
        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }
        _paywallView.updateAuthenticationState();
        _collectionElement.setPaywallShown(true);
        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * The element is marked as not paywalled even when no paywall view was ever created.
     */
    protected void hidePaywall() {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {
            if (_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();
            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
        _collectionElement.setPaywallShown(false);
    }

    /**
     * Called only on the UI thread via updateUpdatePill. When the HUD visibility is DEFAULT, the
     * pill's top margin grows by the action bar height plus the status bar height. For example, 56
     * and 24 pixels add 80 to the existing top margin so the pill clears the bars.
     */
    private void showUpdatePill() {
        if (_updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, FrameLayout.LayoutParams.MATCH_PARENT);
            ViewGroup.MarginLayoutParams updatePillLayoutParams = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
            int topMargin = 0;
            ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
            if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT) {
                topMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity()) +
                        _deviceUtils.getStatusBarHeight();
            }
            updatePillLayoutParams.setMargins(updatePillLayoutParams.leftMargin,
                    updatePillLayoutParams.topMargin + topMargin,
                    updatePillLayoutParams.rightMargin,
                    updatePillLayoutParams.bottomMargin);
            // Both branches end visible; the first also applies the one-time layout set-up.
            _updatePill.setVisibility(View.VISIBLE);
        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {
        if (_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses can override this to suppress or force the pill; by default it depends only on
     * whether an update can be applied.
     */
    protected boolean needsUpdatePill() {
        return hasAppliableUpdate();
    }

    /**
     * Only the top-level element offers updates, and only when the publication or the drawer
     * collection element reports that it can update.
     */
    protected boolean hasAppliableUpdate() {
        return _collectionContext.isTopLevelElement() &&
                (_collectionContext.getPublication().canUpdate() || _collectionContext.getDrawerCollectionElement().canUpdate());
    }

    /**
     * Synchronized so that reading and flipping _isUpdatePillShown is one step across callers. The
     * flag is set before the UI work is posted, so repeated calls post one show until a hide. The
     * AutoApplyUpdate preference takes precedence: the update is applied directly and the pill is
     * not shown.
     */
    protected synchronized void updateUpdatePill() {
        boolean needsPill = needsUpdatePill();
        if (needsPill && _preferencesService.getBoolean("AutoApplyUpdate", false) ){
            applyUpdate();
        } else if (needsPill && ! _isUpdatePillShown) {
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });
        } else if (!needsPill && _isUpdatePillShown){
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    /**
     * Taps from any pill other than the one this controller created are ignored.
     */
    public void onUpdatePillTapped(UpdatePill pill) {
        if (pill == _updatePill) {
            applyUpdate();
        }
    }

    /**
     * The condition is checked again because the pill or the auto-apply path may act after the
     * state changed; if nothing can update, nothing happens.
     */
    private void applyUpdate() {
        if (_collectionContext.isTopLevelElement() &&
                (_collectionContext.getPublication().canUpdate() ||
                    _collectionContext.getDrawerCollectionElement().canUpdate())){
            // Both references are updated with true before the restart is posted, so the restarted
            // activity loads the new versions.
            _collectionContext.getPublication().update(true);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }

    /**
     * Restarts the app at the current publication's top-level content. The scroll position is
     * reset first. CLEAR_TASK together with NEW_TASK replaces the whole task with a fresh
     * CollectionActivity that reads the load_at extra.
     */
    private final Runnable _resetWorld = new Runnable() {
        @Override
        public void run() {
            Publication publication = MainApplication.getPublication().getCurrent();
            CollectionElement elem = publication.getTopLevelContent();
            elem.resetScrollPosition();

            LoadAt location = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, elem.getId());
            Intent intent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", location);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            _collectionContext.getActivity().startActivity(intent);
        }
    };

    /**
     * Each entry naming latestVersion or currentVersion calls updateUpdatePill, so one list can
     * trigger several calls; the shown flag keeps these from posting duplicate show or hide work.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> aChanges) {
            for(PropertyChange<UnversionedReference<ContentElement>> change : aChanges) {
                if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Same handling as for the top-level content, for changes to the publication's reference.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<Publication>>> aChanges) {
            for(PropertyChange<UnversionedReference<Publication>> change : aChanges) {
                if ("latestVersion".equals(change.getPropertyName()) || "currentVersion".equals(change.getPropertyName())) {
                    updateUpdatePill();
                }
            }
        }
    };

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Only paywall state is saved. With no paywall view this returns null, like the base article
     * controller's default.
     */
    public Bundle onSaveInstanceState() {
        Bundle bundle = null;
        if (_paywallView != null) {
            bundle = new Bundle();
            bundle.putParcelable("paywall_view_saved_state", _paywallView.onSaveInstanceState());
        }
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onSaveInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), bundle != null ? bundle.hashCode() : 0);
        return bundle;
    }

    /**
     * State applies only if the paywall view already exists, so the paywall must be shown again
     * before this is called or the saved state is dropped.
     */
    public void onRestoreInstanceState(Bundle bundle) {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "AbstractEntityViewController(%s@%x).onRestoreInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), bundle != null ? bundle.hashCode() : 0);
        if (_paywallView != null && bundle != null) {
            _paywallView.onRestoreInstanceState(bundle.getParcelable("paywall_view_saved_state"));
        }
    }
}
