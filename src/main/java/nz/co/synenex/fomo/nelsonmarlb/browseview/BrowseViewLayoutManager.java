/*
 * Positions a BrowseView's adapter items by computing a box for each from the adapter's CardMatrix
 * and the view's cell, gutter and margin sizes. One vertical offset, _scrollY, is shared by layout
 * and scrolling, and both clamp it to the content height. onLayoutChildren and scrollVerticallyBy
 * both rebuild the visible children through fill, which may then start impression tracking and the
 * next-page load. Those two jobs run on the BackgroundExecutor, and the page load ends by posting
 * requestLayout to the UI thread. Saved state carries only the scroll offset, which is applied at
 * the next layout.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.BrowseViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.ProgressWheel;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Lays the cards of a BrowseView out on the collection layout's grid: a card at matrix row r,
 * column c spanning w x h cells sits at (margin + c * (cell + gutter), top + r * (cellHeight +
 * gutter)), inset by its own margins. The list scrolls vertically. While the collection has more
 * elements to fetch, a spinning wheel takes the row below the last card, and laying it out asks
 * for the next page. While focused, each card laid out on screen is counted once as an
 * impression.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Collaborators are held for the manager's lifetime; the three analytics objects are used only
     * from background tasks started in trackImpressions.
     */
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;
    private final ChromeCustomization _chromeCustomization;

    /**
     * Set when the manager is attached. Until then getMatrix and getCollection return null, so the
     * content height is 0 and fill lays nothing out.
     */
    private BrowseView _browseView = null;
    /**
     * The viewport's top in content coordinates, kept within 0..max(0, contentHeight - height) by
     * fill and scrollVerticallyBy.
     */
    private int _scrollY = 0;
    /**
     * -1 means no restored offset is waiting. restoreInstanceState stores one here, and the next
     * onLayoutChildren moves it into _scrollY before fill clamps it to the content then available.
     */
    private int _pendingScrollY = -1;
    private boolean _isFocused = false;
    /**
     * Elements already counted since the last onFocus. add returns false for a repeat, so a card
     * that stays on screen or scrolls back is not counted twice.
     */
    private final Set<CollectionElement> _trackedImpressions = new HashSet<CollectionElement>();
    /**
     * Atomic because it is set on the UI thread in loadMoreElements and cleared by the background
     * task; compareAndSet lets only one page request run at a time.
     */
    private final AtomicBoolean _isLoadingMore = new AtomicBoolean(false);

    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
                                   BrowseViewController controller, ChromeCustomization chromeCustomization) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
        _chromeCustomization = chromeCustomization;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView) view;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        // Scrolling is allowed only when the content is taller than the view; with no matrix or a
        // zero cell width the content height is 0.
        return getContentHeight() > getHeight();
    }

    private CardMatrix getMatrix() {
        // The matrix is taken from the adapter only when it is a CardAdapter; any other adapter
        // leaves the layout empty.
        if (_browseView != null && _browseView.getAdapter() instanceof CardAdapter) {
            return ((CardAdapter) _browseView.getAdapter()).getCardMatrix();
        }
        return null;
    }

    private Collection getCollection() {
        return _browseView != null ? _browseView.getCollection() : null;
    }

    private boolean hasMoreElements() {
        Collection collection = getCollection();
        ISignalingPagedChunk chunk = collection != null ? collection.getLeadingChunk() : null;
        // A leading chunk that is not complete means more pages exist; a missing collection or
        // chunk counts as nothing more to fetch.
        return chunk != null && !chunk.isComplete();
    }

    private int getRowHeight() {
        // The pitch of one grid row: a cell plus the gutter below it.
        return _browseView.getCellHeight() + _browseView.getGutterPx();
    }

    /**
     * The bottom of the last card row plus, while more elements may come, the spinning wheel row.
     */
    private int getContentHeight() {
        CardMatrix matrix = getMatrix();
        if (matrix == null || _browseView.getCellWidth() <= 0) {
            return 0;
        }
        // Example: a 4-row matrix with more to fetch, top margin 20, cell height 100 and gutter 10
        // gives 20 + 5 * 110 = 570.
        int rows = matrix.getHeight() + (hasMoreElements() ? 1 : 0);
        return _browseView.getTopMarginPx() + rows * getRowHeight();
    }

    /**
     * The box, in content coordinates, of the item at an adapter position; empty for the spinning
     * wheel when there is nothing more to fetch.
     */
    private Rect getItemBox(int position, int cardCount, CardMatrix matrix) {
        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();
        int gutter = _browseView.getGutterPx();
        int left = _browseView.getLateralMarginPx();
        int top = _browseView.getTopMarginPx();

        // A position is a card only while it is below both the card count and the matrix count;
        // anything past that is treated as the spinner row.
        if (position < cardCount && position < matrix.getCount()) {
            Card card = matrix.get(position);
            CardMatrix.MatrixIndex location = card.getLocation();
            // A template width of -1 means the card spans every column of the matrix.
            int columns = card.getTemplate().getWidth() == -1 ? matrix.getWidth() : card.getTemplate().getWidth();
            int rows = card.getTemplate().getHeight();
            int x = left + location.column * (cellWidth + gutter);
            int y = top + location.row * (cellHeight + gutter);
            // Spans include only the inner gutters: a 2 x 1 card at column 1 with cell 100, gutter
            // 10 and lateral margin 16 runs from x = 16 + 110 = 126 to 126 + 210 = 336.
            return new Rect(x, y, x + columns * cellWidth + (columns - 1) * gutter, y + rows * cellHeight + (rows - 1) * gutter);
        } else if (hasMoreElements()) {
            // The spinner takes the full view width, one cell high, in the row just below the last
            // card row.
            int y = top + matrix.getHeight() * (cellHeight + gutter);
            return new Rect(0, y, getWidth(), y + cellHeight);
        }
        // An empty Rect makes fill skip this position.
        return new Rect();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A restored offset replaces the current one once. The marker is then reset, so later
        // layouts keep the user's scroll.
        if (_pendingScrollY >= 0) {
            _scrollY = _pendingScrollY;
            _pendingScrollY = -1;
        }
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // The controller is told only after a layout with a known cell width, that is, one in
        // which card boxes were actually computed.
        if (_browseView != null && _browseView.getCellWidth() > 0) {
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }

    /**
     * Lays out the items whose boxes meet the visible part of the content.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every attached view is scrapped first, so after fill the children are exactly the items
        // that overlap the viewport.
        detachAndScrapAttachedViews(recycler);
        CardMatrix matrix = getMatrix();
        int itemCount = state.getItemCount();
        if (matrix == null || itemCount == 0 || _browseView.getCellWidth() <= 0) {
            return;
        }

        // Clamping here keeps the offset valid when the content shrinks, for example once the
        // spinner row goes after the last page.
        int maxScroll = Math.max(0, getContentHeight() - getHeight());
        _scrollY = Math.max(0, Math.min(maxScroll, _scrollY));

        // The last adapter position is the spinning wheel.
        int cardCount = itemCount - 1;
        boolean spinnerShown = false;
        List<CardView> visibleCards = new ArrayList<CardView>();
        for (int position = 0; position < itemCount; position++) {
            Rect box = getItemBox(position, cardCount, matrix);
            // A box that touches the viewport only at an edge is skipped: a bottom equal to
            // _scrollY, or a top equal to _scrollY + height, is outside.
            if (box.isEmpty() || box.bottom <= _scrollY || box.top >= _scrollY + getHeight()) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The item's layout-param margins inset it within its box, and negative sizes are
            // floored at 0.
            int width = Math.max(0, box.width() - lp.leftMargin - lp.rightMargin);
            int height = Math.max(0, box.height() - lp.topMargin - lp.bottomMargin);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            int left = box.left + lp.leftMargin;
            // Subtracting _scrollY turns content coordinates into view coordinates.
            int top = box.top + lp.topMargin - _scrollY;
            layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());

            // Any view that is not a CardView is taken to be the spinner row.
            if (view instanceof CardView) {
                visibleCards.add((CardView) view);
            } else {
                spinnerShown = true;
                styleSpinner(view);
            }
        }

        // Impressions are recorded only while focused; cards shown while unfocused are counted at
        // the relayout that onFocus requests.
        if (_isFocused) {
            trackImpressions(visibleCards);
        }
        if (spinnerShown) {
            // Laying out the spinner is what triggers the next page request.
            loadMoreElements();
        }
    }

    private void styleSpinner(View view) {
        ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        // Only direct children of a ViewGroup spinner are searched for a ProgressWheel; with no
        // primary color in the loading style the wheel keeps its own color.
        if (style != null && style.primaryColor != null && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ProgressWheel) {
                    ((ProgressWheel) group.getChildAt(i)).setBarColor(style.primaryColor);
                }
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxScroll = Math.max(0, getContentHeight() - getHeight());
        // Example: at _scrollY 450 with maxScroll 500, dy 100 gives newScrollY 500 and consumed
        // 50, which tells RecyclerView the rest of the scroll hit the end.
        int newScrollY = Math.max(0, Math.min(maxScroll, _scrollY + dy));
        int consumed = newScrollY - _scrollY;
        _scrollY = newScrollY;
        // When nothing is consumed the offset is unchanged, so no refill is needed.
        if (consumed != 0) {
            fill(recycler, state);
            // Views scrolled out of sight go back to the pool.
            for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(recycler.getScrapList())) {
                // A copy of the scrap list is iterated because recycling a view takes its holder
                // out of that list.
                recycler.recycleView(holder.itemView);
            }
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        CardMatrix matrix = getMatrix();
        // Only card positions are accepted; the spinner position and out-of-range values are
        // ignored. The card's top becomes the offset, and fill clamps it at the next layout.
        if (matrix != null && position >= 0 && position < matrix.getCount()) {
            _scrollY = getItemBox(position, matrix.getCount(), matrix).top;
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Offset, range and extent are all in pixels, so the scrollbar follows the same content
        // height that clamps scrolling.
        return _scrollY;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getContentHeight();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    /**
     * Asks for the next page of the collection once at a time, when online.
     */
    private void loadMoreElements() {
        final Collection collection = getCollection();
        // compareAndSet comes last, so the flag is claimed only when a request will actually be
        // made.
        if (collection == null || !_networkUtils.isOnline() || !_isLoadingMore.compareAndSet(false, true)) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ISignalingPagedChunk chunk = collection.getLeadingChunk();
                    // The chunk is checked again on the background thread, since it may have
                    // completed after the spinner was laid out.
                    if (chunk != null && !chunk.isComplete()) {
                        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading the next page of %s", collection.getName());
                        Operation<?> operation = collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (operation != null) {
                            // Waiting keeps _isLoadingMore set until the page arrives, so the
                            // spinner can't start a second request for the same page.
                            operation.waitForCompletion();
                        }
                    }
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load the next page of %s", collection.getName());
                } finally {
                    // Cleared even after a failure, so the next layout that shows the spinner can
                    // retry.
                    _isLoadingMore.set(false);
                    // The spinner goes once the collection is complete.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                }
            }
        });
    }

    private void trackImpressions(List<CardView> cards) {
        for (CardView cardView : cards) {
            Card card = cardView.getCard();
            if (card == null) {
                continue;
            }
            final CollectionElement element = card.getCollectionElement();
            // Cards without a collection element are never tracked.
            if (element != null && _trackedImpressions.add(element)) {
                // The content is read on the UI thread; only the event call runs in the
                // background.
                final ContentElement<?> content = card.getContentElement();
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Content of any other type is still marked as tracked but sends no event.
                        if (content instanceof Article) {
                            _articleEvents.trackImpression(element);
                        } else if (content instanceof Collection) {
                            _collectionEvents.trackImpression(element);
                        } else if (content instanceof Banner || content instanceof DynamicBanner) {
                            _bannerEvents.trackImpression(element);
                        }
                    }
                });
            }
        }
    }

    /**
     * Impressions count again from each focus.
     */
    public void onFocus() {
        _isFocused = true;
        // Clearing lets every on-screen card count again; the relayout lays them out while
        // focused, so they are counted straight away.
        _trackedImpressions.clear();
        requestLayout();
    }

    public void onUnfocus() {
        // Tracked elements are kept here; only the next onFocus resets them.
        _isFocused = false;
    }

    public Parcelable saveInstanceState() {
        Bundle state = new Bundle();
        // Only the scroll offset is saved.
        state.putInt("scroll_y", _scrollY);
        return state;
    }

    public void restoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            // A missing key restores offset 0. The value goes through _pendingScrollY and is
            // applied at the next onLayoutChildren.
            _pendingScrollY = ((Bundle) state).getInt("scroll_y", 0);
            requestLayout();
        }
    }
}
