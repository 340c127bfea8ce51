/*
 * A RecyclerView that lays a CardMatrix out as a grid of equal cells and keeps a cache of HTML
 * card WebViews. setAdapter takes the matrix, collection and per-template distilled layouts from a
 * CardAdapter and clears the cached margins. onMeasure then derives margins, gutter and cell width
 * from the width it is given. Once a positive cell width exists, it either releases the ready
 * latch at once or distills the templates on the background executor, which releases the latch on
 * the view's thread afterwards. Low-memory and out-of-memory signals clear the WebView cache until
 * unload detaches the handler.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.browseview.BrowseViewLayoutManager;
import nz.co.synenex.fomo.nelsonmarlb.browseview.CardAdapter;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.DpsRecyclerView;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UiUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public class BrowseView extends DpsRecyclerView {

	@Inject
	BackgroundExecutor _executor;

	@Inject
	CollectionEvents _collectionEvents;

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;

	private Context _context;

	private DisplayMetrics _displayMetrics;
	private BrowseViewLayoutManager _layoutManager;

	CardMatrix _matrix = null;
	private CollectionElement _collectionElement = null;
	/**
	 * -1 marks the pixel margins and gutter as not yet computed; the lazy getters fill them from
	 * the layout's dimension strings, and resetView sets them back to -1.
	 */
	private int _lateralMarginPx = -1;
	/**
	 * Half of the pixels left over after rounding the cell width, recorded by onMeasure when the
	 * side margins are nonzero.
	 */
	private int _lateralErrorPx = 0;
	private int _topMarginPx = -1;
	private int _gutterPx = -1;
	private Collection _collection = null;
	private int _cellWidth = 0;
	/**
	 * -1 marks the aspect ratio as not yet read from the layout.
	 */
	private float _cellAspectRatio = -1f;

	/**
	 * Keyed by template index; setAdapter fills it, and the background runnable later passes these
	 * same entries to CardTemplate.distill.
	 */
	private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
	private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();

	/**
	 * Counted down once the cell size is known and every template is distilled; resetView replaces
	 * it when it has already been released, so callers must fetch it again through getReadyLatch
	 * after a new adapter is set.
	 */
	private CountDownLatch _readyLatch = new CountDownLatch(1);
	private boolean _isOnFocus = false;
	/**
	 * True only when every template already had a distilled form for this matrix and screen;
	 * onMeasure uses it to decide whether the latch is released at once or after background
	 * distillation.
	 */
	private boolean _isDistilled = false;

	public BrowseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		// Injection must come before the next lines, which use _memoryManager; the same handler is
		// added to both signals and is removed again only in unload.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_displayMetrics = context.getResources().getDisplayMetrics();
		_memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", hashCode());
	}

	@Override
	protected boolean canScrollVertically() {
		return _layoutManager.canScrollVertically();
	}

	@Override
	protected void trackScroll() {
		_collectionEvents.trackScroll(_collectionElement);
	}

	public CountDownLatch getReadyLatch() {
		return _readyLatch;
	}

	@Override
	public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
		super.setLayoutManager(layoutManager);
		// Any layout manager other than BrowseViewLayoutManager fails this cast, and
		// canScrollVertically needs this field to be set before it is called.
		_layoutManager = (BrowseViewLayoutManager) layoutManager;
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		// Only a CardAdapter is accepted; the casts and calls here require a non-null CardAdapter.
		_matrix = ((CardAdapter) adapter).getCardMatrix();
		_collectionElement = ((CardAdapter) adapter).getCollectionElement();
		_collection = ((CardAdapter) adapter).getCollection();
		_isDistilled = true;
		// The flag starts true and any template without a distilled form flips it to false; such a
		// template gets an empty DistilledCardTemplate placeholder, which
		// _distillTemplatesRunnable later passes to distill.
		for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
			CardTemplate template = layoutTemplate.getCardTemplate();
			if (template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
				_distilledTemplates.put(template.getIndex(), template.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
			} else {
				_isDistilled = false;
				_distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
			}
		}
		((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
		// Resetting before super.setAdapter makes the next measure recompute margins and cell
		// width for the new collection instead of reusing values from the previous one.
		resetView();
		super.setAdapter(adapter);
	}

	public void setIsOnFocus(boolean isOnFocus) {
		_isOnFocus = isOnFocus;
	}

	public boolean getIsOnFocus() {
		return _isOnFocus;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Returning false means this view never takes a gesture away from its child cards.
		return false;
	}

	/**
	 * The public getters pass the current measured size, but the private overloads compute only
	 * once and then return the cached value until resetView, whatever the size is later; before a
	 * collection is set they return -1.
	 */
	public int getLateralMarginPx() {
		return getLateralMarginPx(getMeasuredWidth());
	}

	public int getTopMarginPx() {
		return getTopMarginPx(getMeasuredHeight());
	}

	public int getGutterPx() {
		return getGutterPx(getMeasuredWidth());
	}

	private int getLateralMarginPx(int viewWidth) {
		if (_collection != null && _lateralMarginPx == -1) {
			// The layout's dimension string is converted using the view width as the reference
			// size.
			_lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, viewWidth, _displayMetrics);
		}
		return _lateralMarginPx;
	}

	private int getTopMarginPx(int viewHeight) {
		if (_collection != null && _topMarginPx == -1) {
			// The top margin string is converted relative to the size passed in.
			_topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, viewHeight, _displayMetrics);
		}
		return _topMarginPx;
	}

	private int getGutterPx(int viewWidth) {
		if (_collection != null && _gutterPx == -1) {
			_gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth, _displayMetrics);
		}
		return _gutterPx;
	}

	public int getCellWidth() {
		return _cellWidth;
	}

	public float getCellAspectRatio() {
		if (_collection != null && _cellAspectRatio == -1f) {
			_cellAspectRatio = _collection.getLayout().getCellAspectRatio();
		}
		return _cellAspectRatio;
	}

	public int getCellHeight() {
		// The cast truncates: for example, a cell width of 300 with an aspect ratio of 1.5 gives a
		// height of 200.
		return (int) (_cellWidth / getCellAspectRatio());
	}

	private void resetView() {
		// Only a released latch is replaced; an unreleased one is kept, so threads already waiting
		// on it are still released by the next measure.
		if (_readyLatch.getCount() == 0) {
			_readyLatch = new CountDownLatch(1);
		}
		_lateralMarginPx = -1;
		_topMarginPx = -1;
		_gutterPx = -1;
		_cellWidth = 0;
		_cellAspectRatio = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a matrix the view measures as 0 by 0.
		int width = 0;
		int height = 0;
		if (_matrix != null) {
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

			switch (widthMode) {
				case View.MeasureSpec.EXACTLY:
				case View.MeasureSpec.AT_MOST:
					width = widthSize;
					break;
				// An UNSPECIFIED width falls back to 100 px per column.
				default:
					width = _matrix.getWidth() * 100;
					break;
			}

			// Dead space is the two lateral margins plus one gutter between each pair of columns;
			// for example, margins of 20, a gutter of 10 and 4 columns give 40 + 30 = 70. It is
			// based on widthSize, which under UNSPECIFIED differs from width.
			int deadSpace = calculateDeadSpace(widthSize);
			// If the margins and gutters leave less than one pixel per column, both are forced to
			// 0 and the dead space is recomputed; because the cached values are now 0 rather than
			// -1, the getters keep returning 0 until resetView.
			if (deadSpace > widthSize - _matrix.getWidth()) {
				_lateralMarginPx = 0;
				_gutterPx = 0;
				deadSpace = calculateDeadSpace(widthSize);
				DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
				if (widthSize < _matrix.getWidth()) {
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
				}
			}
			// Integer division; with 0 columns, _cellWidth keeps its previous value.
			if (_matrix.getWidth() > 0) {
				_cellWidth = (width - deadSpace) / _matrix.getWidth();
			}
			// adjust margins if necessary to center a non-rounded width
			int error = width - (_cellWidth * _matrix.getWidth() + deadSpace);
			if (error != 0) {
				if (getLateralMarginPx() > 0) {
					// add to side margins if they aren't 0
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
					// Half of the error is recorded for each side, and an odd error loses one
					// pixel to the integer division.
					_lateralErrorPx = error / 2;
				} else {
					// just reduce the width
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
					// With no side margins, the measured width shrinks to fit the cells and
					// gutters exactly.
					width -= error;
				}
			}

			// One gutter per row plus the top margin; for example, top 20, gutter 10, cell height
			// 200 and 3 rows give 20 + 30 + 600 = 650.
			int desiredHeight = getTopMarginPx(widthSize) + getGutterPx(widthSize) * _matrix.getHeight() + getCellHeight() * _matrix.getHeight();
			switch (heightMode) {
				case View.MeasureSpec.AT_MOST:
					height = Math.min(desiredHeight, heightSize);
					break;
				case View.MeasureSpec.EXACTLY:
					height = heightSize;
					break;
				default:
					height = desiredHeight;
					break;
			}

			// This runs only while the latch is unreleased and a cell width exists, so measures
			// after the release neither recount nor redistill.
			if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
				if (_isDistilled) {
					_readyLatch.countDown();
				} else {
					_executor.execute(_distillTemplatesRunnable);
				}
			}
		}
		setMeasuredDimension(width, height);
	}

	private int calculateDeadSpace(int viewWidth) {
		return getLateralMarginPx(viewWidth) * 2 + getGutterPx(viewWidth) * (_matrix.getWidth() - 1);
	}

	/**
	 * Posted to the view's thread by the distill runnable, so the latch is released there after
	 * _isDistilled has been set.
	 */
	private final Runnable _invalidateAndReady = new Runnable() {

		@Override
		public void run() {
			_readyLatch.countDown();
		}
	};

	/**
	 * Runs on the background executor, reading the cell size and margins cached by onMeasure and
	 * passing each template's placeholder from _distilledTemplates to distill.
	 */
	private final Runnable _distillTemplatesRunnable = new Runnable() {

		@Override
		public void run() {
			for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
				template.getCardTemplate().distill(_distilledTemplates.get(template.getCardTemplate().getIndex()), getCellWidth(), getCellHeight(),
						getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()), _matrix.getWidth(), _displayMetrics, _matrix,
						_deviceUtils.getUsableScreenDimensions(_context));
			}
			_isDistilled = true;
			// post hands the latch release back to the view's thread.
			post(_invalidateAndReady);
		}
	};

	/**
	 * The handler is an inner class that refers to this view; it drops every cached WebView
	 * whenever either memory signal fires.
	 */
	private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			clearCache();
		}
	};



	public Collection getCollection() {
		return _collection;
	}

	/**
	 * Returns the cached WebView for the card only if its downloaded content and shared resources
	 * still match; a stale entry is removed and null is returned, so the caller has to build a new
	 * one.
	 */
	public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> latestSharedResources) {
		HtmlCardWebView webView = _cachedDynamicBanners.get(card);
		if (webView != null) {
			if (!isUpToDate(webView, card, latestSharedResources)) {
				DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
				_cachedDynamicBanners.remove(card);
				webView = null;
			}
		}
		return webView;
	}

	boolean isUpToDate(HtmlCardWebView webView, Card card, List<SharedResource> latestSharedResources) {
		// Check if downloaded dynamic content are up to date
		DynamicContentContext contentContext = webView.getContentContext();

		// The context's shared resources are copied out of the map values into a list so they can
		// be compared with the latest list.
		List<SharedResource> contextSharedResources = new ArrayList<SharedResource>(contentContext.getSharedResources().values());
		return _sharedResourceUtils.isUpToDate((DynamicContent) card.getContentElement(), latestSharedResources,
				contentContext.getDynamicContent(), contextSharedResources);
	}

	public void addCachedWebview(Card key, HtmlCardWebView htmlCardWebView) {
		// Under low memory the new WebView is not cached, and every existing entry is dropped as
		// well.
		if (_memoryManager.isLowMemory()) {
			clearCache();
		} else {
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", hashCode(), htmlCardWebView.hashCode());
			_cachedDynamicBanners.put(key, htmlCardWebView);
		}
	}

	/**
	 * Removing the handler from both signals stops them from holding this view through the inner
	 * class; the adapter is destroyed only if one is set.
	 */
	public void unload() {
		_memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
		CardAdapter adapter = (CardAdapter) getAdapter();
		if (adapter != null) {
			adapter.destroyAdapter();
		}
		clearCache();
	}

	private void clearCache() {
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", hashCode());
		if (!_cachedDynamicBanners.isEmpty()) {
			_cachedDynamicBanners.clear();
		}
	}

}
