/*
 * Presents a fixed-layout article in a pan-and-zoom scroll view and builds each page's content and
 * overlay views only when a lifecycle pass asks for that page. setMaxDimensions lays out one
 * view-sized page per tile, sizes the content frame and posts a scroll to the position saved on
 * the collection element. When a scroll ends, the controller finds the tile under the viewport
 * centre, snaps to its page if unzoomed and writes the position back, which its own change handler
 * then ignores. Each lifecycle pass begins with onLifecycleUpdateStarting, which trims tiles far
 * from the current one; addMemoryEstimate and setContentLifecycle then turn window locations into
 * tile indices. The tile list, the parallel rect list and the content map keyed by helper are the
 * shared state.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayDataStore;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.OverlayFactory;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ArticleScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Shows a fixed-layout article: its tiles (page images or PDF pages, with their overlays) in a
 * ScrollView2D that pans and zooms. Here each tile is a page fitted to the view, the pages side by
 * side or one above the other as the article's layout says, and an unzoomed scroll settles on the
 * nearest page. A tile's content and overlays are made when the lifecycle first reaches it: the
 * page in view takes the IN_VIEW location, its neighbours along the article the up and down
 * locations; an article beside the focused one shows only its current page.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController
        implements IOverlayDataStore, ScrollView2D.Listener {

    /**
     * Length in milliseconds of the animated settle onto a page after an unzoomed scroll ends.
     */
    private static final long SNAP_DURATION_MS = 200;

    /**
     * These are filled by the application graph in the constructor, so none of them can be used
     * before that call.
     */
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject ViewFactory _viewFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject ChromeCustomization _chromeCustomization;

    protected final DynamicContentContext _contentContext;
    protected final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * Zero marks the focused article: it widens the tile loading reach to two pages each way and
     * gates event tracking and content focus.
     */
    protected int _distanceFromFocusArticle;

    protected final ScrollView2D _scrollView;
    private final FrameLayout _contentView;
    /**
     * Tile helpers in article order; index i here matches index i in _tileRects, and
     * positionTileContent and findCurrentTile rely on that parallel order.
     */
    private final List<FixedLayoutTileHelper> _tiles = new ArrayList<FixedLayoutTileHelper>();
    /**
     * A tile's created contents: first the tile content if the factory made one, then its
     * overlays. An entry is put when a helper leaves NONE and removed when it is released.
     */
    private final Map<FixedLayoutTileHelper, List<IContent>> _tileContents = new HashMap<FixedLayoutTileHelper, List<IContent>>();
    /**
     * Backs IOverlayDataStore. Release never clears it, so overlay data outlives the views that
     * stored it.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    /**
     * Where each tile sits in the (unzoomed) content.
     */
    protected final List<Rect> _tileRects = new ArrayList<Rect>();
    /**
     * Null until the first non-null size arrives; several methods read null as not yet laid out
     * and skip positioning or scrolling.
     */
    protected Dimension _viewDimension = null;
    /**
     * Passed to the content and overlay factories; it stays 1 until layoutTiles runs, so content
     * created before the first layout gets scale 1.
     */
    protected float _baseScale = 1f;
    private int _contentWidth = 0;
    private int _contentHeight = 0;
    /**
     * Index of the tile under the viewport centre as last found; lifecycle windows and the
     * readiness check are centred on it.
     */
    private int _currentTile = 0;
    /**
     * Set whenever a saved position should be applied again; the runnable clears it, so a second
     * queued run does nothing.
     */
    private boolean _needsScrollToSavedPosition = true;
    private ValueAnimator _snapAnimator = null;
    /**
     * Set in unloadController so a scroll runnable that is already posted does not act on released
     * views.
     */
    private boolean _isUnloaded = false;

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle, boolean inAView, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);
        // Injection must come before the uses of _viewFactory and _chromeCustomization below, or
        // those fields would still be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _article = (Article) contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = inAView;

        _scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
        _scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _contentView = new FrameLayout(collectionContext.getActivity());
        // A zero-size frame at first; it gets its real size only in setMaxDimensions, after
        // layout.
        _scrollView.addView(_contentView, new FrameLayout.LayoutParams(0, 0));
        _scrollView.addListener(this);

        // One helper and one empty rect per tile, appended together so both lists keep the same
        // indices; a null tile list leaves both lists empty.
        List<Tile> tiles = _article.getTiles();
        if (tiles != null) {
            for (Tile tile : tiles) {
                _tiles.add(new FixedLayoutTileHelper(tile));
                _tileRects.add(new Rect());
            }
        }
        // Only the first tile decides between PDF and raster zoom settings; an empty article
        // counts as raster.
        boolean isPdf = !_tiles.isEmpty() && _tiles.get(0).tile.content instanceof PdfAsset;
        _scrollView.setZoomEnabled(_chromeCustomization.shouldEnablePinchZoom(isPdf
                ? ChromeCustomization.PinchZoomArticleType.PDF : ChromeCustomization.PinchZoomArticleType.RASTER));

        // The handler is removed again in unloadController.
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);

        // An article without tiles has nothing to wait for.
        if (_tiles.isEmpty()) {
            setReadyToDisplay(true);
        }
        // A controller created already in focus tracks at once, because
        // setDistanceFromFocusArticle tracks only on a change to zero.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    View getView() {
        return _scrollView;
    }

    // region layout............................................................................................................

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // Only a new non-null size leads to a relayout, so repeating the same size keeps the
        // scroll position. An article without tiles never lays out, and _viewDimension stays null
        // for it.
        if (maxDimensions != null && !maxDimensions.equals(_viewDimension) && !_tiles.isEmpty()) {
            _viewDimension = maxDimensions;
            layoutTiles();
            _contentView.setLayoutParams(new FrameLayout.LayoutParams(_contentWidth, _contentHeight));
            for (FixedLayoutTileHelper helper : _tiles) {
                // Only tiles whose contents exist have views to move; the others are placed when
                // they are created.
                if (helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                    positionTileContent(helper);
                }
            }
            // The flag makes the posted run act. Posting defers the scroll until after this call
            // returns.
            _needsScrollToSavedPosition = true;
            _scrollView.post(_scrollToSavedPositionRunnable);
        }
    }

    /**
     * Fits each tile to a page the size of the view; the pages run along the article's layout.
     * Sets the tile rectangles, the base scale and the content size.
     */
    protected void layoutTiles() {
        int width = _viewDimension.width;
        int height = _viewDimension.height;
        Dimension articleDimensions = _article.getDimensions();
        // The base scale fits the whole article into the view. For example, a 768x1024 article in
        // a 1080x1920 view gives min(1.406, 1.875) = 1.406; missing or invalid dimensions give 1.
        _baseScale = (articleDimensions == null || !articleDimensions.isValid()) ? 1f
                : Math.min((float) width / articleDimensions.width, (float) height / articleDimensions.height);
        boolean horizontal = isHorizontal();

        for (int i = 0; i < _tiles.size(); i++) {
            Tile tile = _tiles.get(i).tile;
            // Each tile is fitted on its own, and Math.max(1, ...) avoids dividing by zero for
            // empty bounds. A 768x1024 tile in a 1080x1920 view gets scale 1.406 and size
            // 1080x1440.
            float scale = Math.min((float) width / Math.max(1, tile.bounds.width()), (float) height / Math.max(1, tile.bounds.height()));
            int tileWidth = Math.round(tile.bounds.width() * scale);
            int tileHeight = Math.round(tile.bounds.height() * scale);
            int pageLeft = horizontal ? i * width : 0;
            int pageTop = horizontal ? 0 : i * height;
            // Centres the tile within its page. Tile 1 of a horizontal article gets page left 1080
            // and top (1920-1440)/2 = 240, giving rect (1080, 240, 2160, 1680).
            int left = pageLeft + (width - tileWidth) / 2;
            int top = pageTop + (height - tileHeight) / 2;
            _tileRects.get(i).set(left, top, left + tileWidth, top + tileHeight);
        }
        // The content spans one page per tile along the layout axis and a single page across it.
        setContentSize(horizontal ? width * _tiles.size() : width, horizontal ? height : height * _tiles.size());
    }

    /**
     * Only records the size; setMaxDimensions applies it to the content frame.
     */
    protected void setContentSize(int width, int height) {
        _contentWidth = width;
        _contentHeight = height;
    }

    /**
     * Any other layout policy, including null, stacks the pages vertically.
     */
    protected boolean isHorizontal() {
        return _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
    }

    /**
     * Whether an unzoomed scroll settles on the nearest tile.
     */
    protected boolean isPaged() {
        // Always true here; onScrollEnd checks it before snapping.
        return true;
    }

    private void positionTileContent(FixedLayoutTileHelper helper) {
        // Linear lookup; it relies on each helper appearing once in _tiles.
        int index = _tiles.indexOf(helper);
        Rect rect = _tileRects.get(index);
        Tile tile = helper.tile;
        // Recovers the tile's display scale from its laid-out rect width, so the rounding done in
        // layoutTiles carries over to the overlays.
        float overlayScale = (float) rect.width() / Math.max(1, tile.bounds.width());
        for (IContent content : _tileContents.get(helper)) {
            FrameLayout.LayoutParams params;
            // The tile content, and any overlay without bounds, fills the whole tile rect.
            if (content instanceof IOverlayView && ((IOverlayView) content).getData().bounds != null) {
                Rect bounds = ((IOverlayView) content).getData().bounds;
                // For example, at scale 1.406 an overlay 100 units right of its tile's left edge
                // gets leftMargin rect.left + 141.
                params = new FrameLayout.LayoutParams(Math.round(bounds.width() * overlayScale), Math.round(bounds.height() * overlayScale));
                // Overlay and tile bounds are both in article coordinates.
                params.leftMargin = rect.left + Math.round((bounds.left - tile.bounds.left) * overlayScale);
                params.topMargin = rect.top + Math.round((bounds.top - tile.bounds.top) * overlayScale);
            } else {
                params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                params.leftMargin = rect.left;
                params.topMargin = rect.top;
            }
            // Setting new params on a view that is already added moves and resizes it within the
            // FrameLayout.
            content.getView().setLayoutParams(params);
        }
    }

    /**
     * Makes the tile's content and overlays and adds them to the content view.
     */
    private List<IContent> getOrCreateTileContents(FixedLayoutTileHelper helper) {
        // A load state of NONE is the only trigger for creation. A loaded tile returns its
        // existing list, even if its contents were built with an older base scale.
        if (helper.getLoadState() == FixedLayoutTileHelper.TileLoadState.NONE) {
            List<IContent> contents = new ArrayList<IContent>();
            IContent tileContent = _contentFactory.contentForTile(_collectionContext, _article, helper.tile, _baseScale);
            if (tileContent != null) {
                contents.add(tileContent);
                // Only the tile content gets the ready handler, so overlays never trigger the
                // readiness check.
                tileContent.getLifecycleDelegate().addReadyToDisplayHandler(_tileReadyHandler);
            }
            for (Overlay overlay : helper.tile.overlays) {
                IOverlayView overlayView = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _baseScale, this);
                if (overlayView != null) {
                    contents.add(overlayView);
                }
            }
            // Stored before the views are positioned, since positionTileContent reads the list
            // from this map.
            _tileContents.put(helper, contents);
            helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
            // Contents made while this article is focused are told so at once, as
            // setDistanceFromFocusArticle does for contents that already exist.
            if (_distanceFromFocusArticle == 0) {
                setContentsFocused(contents, true);
            }
            for (IContent content : contents) {
                _contentView.addView(content.getView());
            }
            // Before the first layout there is no rect to use; setMaxDimensions positions these
            // contents once it runs.
            if (_viewDimension != null) {
                positionTileContent(helper);
            }
        }
        return _tileContents.get(helper);
    }

    /**
     * Lets go of a tile's content and overlays.
     */
    private void releaseTileContents(FixedLayoutTileHelper helper) {
        // Removing the entry first makes a second release do nothing but reset the state to NONE.
        List<IContent> contents = _tileContents.remove(helper);
        if (contents != null) {
            for (IContent content : contents) {
                // The handler is dropped before onExitFar, so a ready signal during teardown does
                // not reach checkReadyToDisplay.
                content.getLifecycleDelegate().removeReadyToDisplayHandler(_tileReadyHandler);
                content.getLifecycleDelegate().onExitFar();
                _contentView.removeView(content.getView());
            }
        }
        helper.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
    }

    // endregion

    // region scroll position.....................................................................................................

    /**
     * The tile under the middle of what shows.
     */
    private int findCurrentTile() {
        // Before layout, or with no tiles, it keeps the last known value, which starts at 0.
        if (_viewDimension == null || _tiles.isEmpty()) {
            return _currentTile;
        }
        Rect viewport = _scrollView.getViewport();
        int centerX = viewport.centerX();
        int centerY = viewport.centerY();
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < _tileRects.size(); i++) {
            Rect rect = _tileRects.get(i);
            // Distance from the viewport centre to the nearest point of each rect, zero inside it.
            // With 1080-wide pages and a centre at x = 1500, tile 1 (1080 to 2160) scores 0. Only
            // a strictly smaller distance wins, so ties go to the lower index.
            long dx = Math.max(0, Math.max(rect.left - centerX, centerX - rect.right));
            long dy = Math.max(0, Math.max(rect.top - centerY, centerY - rect.bottom));
            long distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Scrolls to the position saved on the collection element, once the content has a size.
     */
    private final Runnable _scrollToSavedPositionRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing before layout, after unload, or once it has served the current request.
            if (!_needsScrollToSavedPosition || _viewDimension == null || _isUnloaded) {
                return;
            }
            _needsScrollToSavedPosition = false;
            // Gets an offset along the article from the collection element, which
            // scrollToArticleOffset then maps to a page.
            int articleOffset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
            scrollToArticleOffset(articleOffset);
            // Without this, _currentTile would stay on the old page until the next scroll end.
            updateCurrentTile();
        }
    };

    /**
     * Scrolls to an offset along the article, in the article's own coordinates.
     */
    protected void scrollToArticleOffset(int articleOffset) {
        boolean horizontal = isHorizontal();
        int target = 0;
        // Picks the last tile whose leading edge is at or before the offset. With tile tops 0,
        // 1024 and 2048, an offset of 1500 picks tile 1; an offset before every tile gives tile 0.
        for (int i = 0; i < _tiles.size(); i++) {
            Rect bounds = _tiles.get(i).tile.bounds;
            if ((horizontal ? bounds.left : bounds.top) <= articleOffset) {
                target = i;
            }
        }
        Rect page = pageOf(target);
        // Scrolls to the page's corner rather than to the centred tile rect, so the page fills the
        // view.
        _scrollView.scrollToContentPoint(page.left, page.top);
    }

    /**
     * The offset along the article, in the article's own coordinates, of what shows.
     */
    protected int getArticleOffset() {
        // Requires at least one tile, which onScrollEnd checks first. Only the tile's leading edge
        // is returned, so the position within a page is not kept.
        Rect bounds = _tiles.get(_currentTile).tile.bounds;
        return isHorizontal() ? bounds.left : bounds.top;
    }

    private Rect pageOf(int index) {
        // Before layout it returns an empty rect at the origin.
        if (_viewDimension == null) {
            return new Rect();
        }
        int width = _viewDimension.width;
        int height = _viewDimension.height;
        // Page i is view-sized; for example, page 2 of a horizontal article in a 1080-wide view is
        // (2160, 0, 3240, height).
        return isHorizontal() ? new Rect(index * width, 0, (index + 1) * width, height)
                : new Rect(0, index * height, width, (index + 1) * height);
    }

    private void updateCurrentTile() {
        int current = findCurrentTile();
        // Only a change of tile notifies the memory manager and rechecks readiness.
        if (current != _currentTile) {
            _currentTile = current;
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "%s shows tile %d", _article.getName(), current);
            // The lifecycle pass that follows moves the loading window with the page.
            _memoryManager.onLifecycleWindowsInvalidated();
            // Readiness now depends on the new tile's content.
            checkReadyToDisplay();
        }
    }

    /**
     * Left empty; the work waits until the scroll ends.
     */
    @Override
    public void onScrollChanged(ScrollView2D scrollView) {
    }

    @Override
    public void onScrollEnd(ScrollView2D scrollView) {
        if (_tiles.isEmpty() || _viewDimension == null) {
            return;
        }
        updateCurrentTile();
        // Only unzoomed views, at scale 1 or below, snap; a zoomed view stays where it was left.
        if (isPaged() && scrollView.getScale() <= 1f) {
            snapTo(pageOf(_currentTile));
        }
        // Passing this controller as the caller lets _positionChangedHandler skip the echo of its
        // own write. The scale is always saved as 1.
        _contentContext.getCollectionElement().setScrollPosition(new ArticleScrollPosition(getArticleOffset(), 1f),
                new NavigationController.ScrollDescriptor(this, false), false);
    }

    /**
     * Scale changes are not handled here.
     */
    @Override
    public void onScaleChanged(ScrollView2D scrollView, boolean onScaleEnd) {
    }

    private void snapTo(final Rect page) {
        final int startX = _scrollView.getScrollX();
        final int startY = _scrollView.getScrollY();
        // When the view is already on the page, no animator is started.
        if (startX == page.left && startY == page.top) {
            return;
        }
        // Cancelling an earlier snap keeps two animators from driving the scroll at once.
        if (_snapAnimator != null) {
            _snapAnimator.cancel();
        }
        _snapAnimator = ValueAnimator.ofFloat(0f, 1f);
        _snapAnimator.setDuration(SNAP_DURATION_MS);
        _snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // Linear interpolation from the offsets captured at the start; halfway from x =
                // 900 to 1080 scrolls to 990.
                _scrollView.scrollTo(Math.round(startX + (page.left - startX) * fraction), Math.round(startY + (page.top - startY) * fraction));
            }
        });
        _snapAnimator.start();
    }

    /**
     * A scroll position set by someone else (navigation, the back stack) is scrolled to.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                // Only scrollPosition changes matter here.
                if ("scrollPosition".equals(change.getPropertyName())) {
                    Object origin = change.getOrigin();
                    // Skips changes written by this controller's own onScrollEnd, so a scroll end
                    // does not start a second scroll.
                    if (!(origin instanceof NavigationController.ScrollDescriptor)
                            || ((NavigationController.ScrollDescriptor) origin).caller != FixedLayoutArticleContentViewController.this) {
                        // The scroll runs on the UI thread, where the view is changed, and setting
                        // the flag first forces the runnable to act.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _needsScrollToSavedPosition = true;
                                _scrollToSavedPositionRunnable.run();
                            }
                        });
                    }
                }
            }
        }
    };

    // endregion

    // region lifecycle.........................................................................................................

    /**
     * The tile a window location stands for: the page in view and those along the article for
     * the focused article, the current page for any other.
     */
    private int tileFor(WindowLocation location) {
        if (location == WindowLocation.IN_VIEW || location == WindowLocation.NEAR_DOWN || location == WindowLocation.NEAR_UP
                || location == WindowLocation.FAR_DOWN || location == WindowLocation.FAR_UP) {
            // The result can fall outside the tile list; both callers check the range before using
            // it.
            return _currentTile + location.getDistanceFromInView();
        }
        return _currentTile;
    }

    @Override
    void onLifecycleUpdateStarting() {
        // Refreshes the current tile before the pass maps locations onto tiles.
        _currentTile = findCurrentTile();
        // The focused article keeps the current tile and two more on each side; any other article
        // keeps only its current tile.
        int reach = _distanceFromFocusArticle == 0 ? 2 : 0;
        for (int i = 0; i < _tiles.size(); i++) {
            FixedLayoutTileHelper helper = _tiles.get(i);
            int distance = Math.abs(i - _currentTile);
            // Tiles one step beyond the reach go outside but keep their views; tiles further out
            // are released. For a focused article on tile 3, tiles 0 and 6 go outside and tile 7
            // onward is released.
            if (distance > reach && helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                if (distance > reach + 1) {
                    releaseTileContents(helper);
                } else {
                    for (IContent content : _tileContents.get(helper)) {
                        content.getLifecycleDelegate().onOutside();
                    }
                }
            }
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // A location with no matching tile claims no memory and reports success.
        int index = tileFor(windowLocation);
        if (index < 0 || index >= _tiles.size()) {
            return true;
        }
        // Estimating memory already creates and adds the tile's views.
        List<IContent> contents = getOrCreateTileContents(_tiles.get(index));
        List<IContent> added = new ArrayList<IContent>();
        for (IContent content : contents) {
            // All or nothing: when one content does not fit, it and the contents already added for
            // this location are removed, and false is returned.
            if (_memoryManager.addContent(content, windowLocation, windowLocation.getLifecycleState())) {
                added.add(content);
            } else {
                _memoryManager.removeContent(content, windowLocation, windowLocation.getLifecycleState());
                for (IContent fitted : added) {
                    _memoryManager.removeContent(fitted, windowLocation, windowLocation.getLifecycleState());
                }
                return false;
            }
        }
        return true;
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
        // EXIT_FAR releases every tile, whatever the location.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            for (FixedLayoutTileHelper helper : _tiles) {
                releaseTileContents(helper);
            }
            return;
        }
        int index = tileFor(windowLocation);
        if (index < 0 || index >= _tiles.size()) {
            return;
        }
        FixedLayoutTileHelper helper = _tiles.get(index);
        // An outside state never creates contents for a tile that was not loaded.
        if (state == IContentLifecycle.LifecycleState.OUTSIDE && helper.getLoadState() == FixedLayoutTileHelper.TileLoadState.NONE) {
            return;
        }
        // Passed to the near and far calls only.
        int subPriority = windowLocation.getSubPriorityWithinWindow();
        for (IContent content : getOrCreateTileContents(helper)) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            switch (state) {
                case IN_VIEW:
                    lifecycle.onInView();
                    break;
                case NEAR:
                    lifecycle.onNear(subPriority, windowLocation);
                    break;
                case FAR:
                    lifecycle.onFar(subPriority, windowLocation);
                    break;
                // Any other state, OUTSIDE included, goes to onOutside.
                default:
                    lifecycle.onOutside();
                    break;
            }
        }
        // The current tile may have just become ready.
        checkReadyToDisplay();
    }

    /**
     * Registered only on tile contents, in getOrCreateTileContents.
     */
    private final Signal.Handler<IContent> _tileReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // The readiness check reads controller state, so it runs on the UI thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkReadyToDisplay();
                }
            });
        }
    };

    /**
     * Ready once the current tile shows something.
     */
    private void checkReadyToDisplay() {
        // Nothing to check when there are no tiles or the index is past the end.
        if (_tiles.isEmpty() || _currentTile >= _tiles.size()) {
            return;
        }
        List<IContent> contents = _tileContents.get(_tiles.get(_currentTile));
        // Only the first content is checked: the tile content if one was made, otherwise the first
        // overlay. Any ready state other than NONE counts, and nothing here ever sets readiness
        // back to false.
        if (contents != null && !contents.isEmpty()
                && contents.get(0).getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
            setReadyToDisplay(true);
        }
    }

    @Override
    void updateWindowSize(WindowSize maxSize) {
        // Takes a single vertical slice from the window size, whatever the number of tiles.
        maxSize.consumeVerticalSlice();
    }

    // endregion

    @Override
    void setDistanceFromFocusArticle(int distanceFromCurrentEntity, boolean visibleToUser) {
        // On losing focus, the element is persisted in the background and every loaded content is
        // unfocused. On gaining focus, tracking runs and loaded contents are focused; a move
        // between two non-zero distances only updates the stored values.
        if (_distanceFromFocusArticle == 0 && distanceFromCurrentEntity != 0) {
            _contentContext.getCollectionElement().backgroundPersist();
            for (List<IContent> contents : _tileContents.values()) {
                setContentsFocused(contents, false);
            }
        } else if (_distanceFromFocusArticle != 0 && distanceFromCurrentEntity == 0) {
            onFocus();
            for (List<IContent> contents : _tileContents.values()) {
                setContentsFocused(contents, true);
            }
        }
        // Updated after the checks above, which compare the old distance with the new one.
        _distanceFromFocusArticle = distanceFromCurrentEntity;
        _visibleToUser = visibleToUser;
    }

    /**
     * Tracks the article being opened and viewed.
     */
    private void onFocus() {
        // The collection open is tracked only when there is a parent element; the article view is
        // always tracked.
        CollectionElement parent = _collectionContext.getCollectionElement();
        if (parent != null) {
            _collectionEvents.trackOpen(parent, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    /**
     * The focused article's contents may auto-start; the others stop.
     */
    private void setContentsFocused(List<IContent> contents, boolean focused) {
        for (IContent content : contents) {
            if (focused) {
                content.getLifecycleDelegate().onFocus();
            } else {
                content.getLifecycleDelegate().onUnfocus();
            }
        }
    }

    @Override
    void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
    }

    @Override
    public void setContentScaleToDefault() {
        // Resetting to scale 1 lets the next scroll end snap to a page again.
        _scrollView.setScale(1f);
    }

    @Override
    void unloadController() {
        // Set first so a scroll runnable that is already posted returns early when it runs.
        _isUnloaded = true;
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _scrollView.removeListener(this);
        if (_snapAnimator != null) {
            _snapAnimator.cancel();
        }
        // Releasing every tile removes their views and ready handlers and calls onExitFar on each
        // content.
        for (FixedLayoutTileHelper helper : _tiles) {
            releaseTileContents(helper);
        }
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Replaces any data stored earlier for the same overlay.
        _overlayData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Null when nothing has been stored for this overlay.
        return _overlayData.get(overlay);
    }
}
