package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ArticleScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

/**
 * Moves between the elements of one collection context and turns links into navigation:
 * "navto://" links name a collection and/or an article ("navto://collection/NAME/article/NAME#anchor",
 * "navto://article/NAME" or "navto://NAME"), "goto://" links step relative to the focused element
 * ("next", "previous", "back"). A target already among the context's elements is scrolled to in
 * place and remembered on the back stack; any other target opens a new CollectionFragment that
 * finds it.
 */
public class NavigationController {

    /**
     * Travels with a scroll position change and tells who made it and whether it should animate.
     */
    public static class ScrollDescriptor {
        public final Object caller;
        public final boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }
    }

    /**
     * Where an article beside the focused one is shown when it is swiped into view.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * This is filled by the injection in the constructor.
     */
    @Inject
    ReferralMetrics _referralMetrics;

    private final BackStackManager _backStackManager;
    private CollectionContext _collectionContext = null;

    public NavigationController(BackStackManager backStackManager) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    /**
     * This must run before navTo or handleBackNavigation, which use the context without a check.
     * The link handlers return early while it is null.
     */
    public void postConstruct(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    /**
     * Scrolls the context to one of its elements, remembering the element in focus so back
     * returns to it.
     */
    public void navTo(CollectionElement element, boolean animate) {
        CollectionScrollPositionManager scrollPositionManager = _collectionContext.getScrollPositionManager();
        CollectionElement focusElement = scrollPositionManager.getScrollPosition().getFocusElement();
        // Navigating to the element already in focus adds no back entry.
        if (focusElement != null && focusElement != element) {
            _backStackManager.pushToBackStack(focusElement, focusElement.getScrollPosition());
        }
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "navTo %s", element.getContentElement().getName());
        scrollPositionManager.setScrollPosition(element, new ScrollDescriptor(this, animate), false);
    }

    public void clearBackStack() {
        _backStackManager.clear();
    }

    /**
     * Returns to the element that was in focus before the last in-place navigation.
     *
     * @return true if there was such an element
     */
    public boolean handleBackNavigation() {
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        if (entry == null) {
            return false;
        }
        CollectionElement element = entry.getElement();
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Back to %s", element.getContentElement().getName());
        // The article's own position is restored first, without animation, so the collection
        // scroll lands on the right spot.
        if (entry.getArticlePosition() != null) {
            element.setScrollPosition(entry.getArticlePosition(), new ScrollDescriptor(this, false), true);
        }
        _collectionContext.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, true), false);
        return true;
    }

    /**
     * Sets where an article beside the focus opens: at its start when it lies ahead, at its end
     * when it lies behind.
     */
    public void setArticlePosition(CollectionElement element, ArticleBoundary boundary) {
        DpsLog.v(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition %s %s", element.getContentElement().getName(), boundary);
        // A percentage through the article, recalculated against the article's own layout.
        double percentage = boundary == ArticleBoundary.FIRST ? 0d : 100d;
        ArticleScrollPosition position = new ArticleScrollPosition(0, percentage, true,
                ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
        element.setScrollPosition(position, new ScrollDescriptor(this, false), false);
    }

    public void handleNavToUri(Uri uri) {
        handleNavToUri(uri, null);
    }

    public void handleNavToUri(Uri uri, View sharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri %s", uri);
        if (uri == null || _collectionContext == null) {
            return;
        }

        List<String> segments = new ArrayList<String>();
        if (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
            segments.add(uri.getAuthority());
        }
        segments.addAll(uri.getPathSegments());

        String collectionName = null;
        String articleName = null;
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            // "view" works like "collection". A keyword with nothing after it is skipped.
            if (("collection".equals(segment) || "view".equals(segment)) && i + 1 < segments.size()) {
                collectionName = segments.get(++i);
            } else if ("article".equals(segment) && i + 1 < segments.size()) {
                articleName = segments.get(++i);
            } else if (segments.size() == 1) {
                articleName = segment;
            }
        }
        String anchor = uri.getFragment();

        if (collectionName == null && articleName == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "navto link names no target: %s", uri);
            return;
        }

        // A target among this context's elements is reached in place.
        boolean inThisCollection = collectionName == null || collectionName.equals(_collectionContext.getCollection().getName());
        // For another collection named without an article, the collection itself is looked for
        // among the elements. With an article named too, a new fragment is always opened.
        String localTarget = inThisCollection ? articleName : (articleName == null ? collectionName : null);
        if (localTarget != null) {
            CollectionElement element = findViewableElement(localTarget);
            if (element != null) {
                // The anchor is set before navigating so the article opens at it.
                if (anchor != null && element.getContentElement() instanceof DynamicContent) {
                    ((DynamicContent) element.getContentElement()).setNamedAnchor(anchor);
                }
                _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.NAVTO);
                navTo(element, true);
                return;
            }
        }

        // Otherwise a new fragment looks the target up, in the drawer collection when a
        // collection is named, in this collection when only an article is.
        LoadAt.CollectionTarget parentTarget = null;
        LoadAt.Target childTarget = null;
        Integer elementId;
        // Another collection is looked up from the drawer collection, and an article alone from
        // this one.
        if (collectionName != null && !inThisCollection) {
            parentTarget = new LoadAt.CollectionTarget(collectionName, null);
            elementId = _collectionContext.getDrawerCollectionElement().getId();
        } else {
            elementId = _collectionContext.getCollectionElement().getId();
        }
        if (articleName != null) {
            childTarget = new LoadAt.ArticleTarget(articleName, anchor);
        }
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, elementId, parentTarget, childTarget, _collectionContext);
        // Only an ImageCardView is passed on as a shared element.
        _collectionContext.getActivity().navigateTo(loadAt, sharedElement instanceof ImageCardView ? sharedElement : null);
    }

    /**
     * Relative navigation within this context.
     */
    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri %s", uri);
        if (uri == null || _collectionContext == null) {
            return;
        }
        String target = uri.getAuthority() != null && !uri.getAuthority().isEmpty() ? uri.getAuthority() : uri.getPath();
        target = target == null ? "" : target.replace("/", "").toLowerCase();

        CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> elements = position.getViewableElements();
        int focusIndex = position.getFocusIndex();

        if ("next".equals(target)) {
            // At the last element "next" does nothing, and at the first "previous" does nothing.
            if (elements != null && focusIndex + 1 < elements.size()) {
                navTo(elements.get(focusIndex + 1), true);
            }
        } else if ("previous".equals(target) || "prev".equals(target)) {
            if (elements != null && focusIndex - 1 >= 0 && focusIndex - 1 < elements.size()) {
                navTo(elements.get(focusIndex - 1), true);
            }
        } else if ("back".equals(target)) {
            // With an empty back stack, "back" goes to the activity's own back handling.
            if (!handleBackNavigation()) {
                _collectionContext.getActivity().onBackPressed();
            }
        } else {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported goto link: %s", uri);
        }
    }

    /**
     * Opens a web or file link, in the app or outside it.
     */
    public void handleUri(DynamicContentContext contentContext, Uri uri, boolean openInApp) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleUri %s inApp=%b", uri, openInApp);
        UriUtils.handleUri(_collectionContext.getActivity(), contentContext, uri, openInApp);
    }

    private CollectionElement findViewableElement(String name) {
        List<CollectionElement> elements = _collectionContext.getScrollPositionManager().getScrollPosition().getViewableElements();
        if (elements != null) {
            // The search runs over a copy, so the list may change meanwhile. The first element
            // with the name wins.
            for (CollectionElement element : new ArrayList<CollectionElement>(elements)) {
                ContentElement content = element.getContentElement();
                if (content != null && name.equals(content.getName())) {
                    return element;
                }
            }
        }
        return null;
    }
}
