/*
 * Wraps the platform WebView for viewer content. setContext has to be called before initEngine,
 * which configures the settings, installs the view and chrome clients, chooses the HTML contract
 * from the migrated flag and exposes the JavaScript bridge. onTouchEvent records copies of the
 * current gesture's down and up events and its latest raw position under the view's lock. Callers
 * take those copies through the retrieve methods, which pass ownership on, or give the gesture to
 * the viewer through cancelCurrentGestureForWebView. Scroll changes go to the context and, when a
 * scroll reaches an edge, to the registered listeners.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;

/**
 * The platform web view behind every DPS web view. It takes its settings from a DpsWebViewContext,
 * bridges page events to the viewer and keeps the touch state the JavaScript gesture hand-off reads.
 */
public class DpsSystemWebView extends WebView {

	/**
	 * Name under which page scripts (assets webview_*) reach DpsWebViewJavascriptInterface.
	 */
	public static final String JAVASCRIPT_INTERFACE_NAME = "dpsNative";

	@Inject WebViewUtils _webViewUtils;

	/**
	 * Null until setContext; initEngine, onPageFinished and getWebViewType use it without a check,
	 * while the scroll and touch handlers allow null.
	 */
	private DpsWebViewContext _dpsWebViewContext = null;
	private DpsSystemWebViewClient _webViewClient = null;
	private IHtmlContract _htmlContract = null;
	/**
	 * Copy-on-write, so a listener can add or remove listeners during onScrollEnd without
	 * disturbing the loop, which runs over a snapshot.
	 */
	private final CopyOnWriteArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new CopyOnWriteArrayList<>();

	// Touch state of the current gesture, in raw screen coordinates for the latest position.
	private volatile GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	/**
	 * Each is a copy made by MotionEvent.obtain and owned by this view; it is recycled when
	 * replaced or reset, unless a retrieve method has already handed it out.
	 */
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	/**
	 * Volatile because getLatestX, getLatestY and the posted cancel read them without taking the
	 * lock.
	 */
	private volatile float _latestX = 0f;
	private volatile float _latestY = 0f;

	public DpsSystemWebView(Context context) {
		super(context);
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Must be called before the engine is made, since initEngine reads the context.
	 */
	public void setContext(DpsWebViewContext dpsWebViewContext) {
		_dpsWebViewContext = dpsWebViewContext;
	}

	public DpsWebViewContext getDpsWebViewContext() {
		return _dpsWebViewContext;
	}

	/**
	 * Called from the engine's constructor: applies the settings and sets the clients and the page
	 * bridges.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public void initEngine(DpsSystemWebViewEngine engine) {
		// Runs before the settings below, so where both set the same setting, the value set below
		// wins.
		_webViewUtils.applyViewerConfig(this);
		WebSettings settings = getSettings();
		// Content is downloaded into local files, so file URLs must load.
		settings.setAllowFileAccess(true);
		// A wide view port together with overview mode lays the page out at its declared width and
		// zooms out until it fits the view.
		if (_dpsWebViewContext.scaleContentToFit()) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		if (_dpsWebViewContext.useTransparentBackground()) {
			setBackgroundColor(Color.TRANSPARENT);
		}

		// Kept in a field so getDpsWebViewClient can return it.
		_webViewClient = new DpsSystemWebViewClient(engine, _dpsWebViewContext.getCollectionContext(),
				_dpsWebViewContext.getContentContext(), _dpsWebViewContext.isMigrated());
		setWebViewClient(_webViewClient);
		setWebChromeClient(new DpsSystemWebChromeClient(engine));

		// Migrated content has no navigation bridge; other content drives it through
		// adobeDPSHTMLNative.
		_htmlContract = _dpsWebViewContext.isMigrated()
				? new MigratedHtmlContract(this)
				: new JupiterHtmlContract(this, _dpsWebViewContext.getCollectionContext());
		// Each call adds a new bridge object; JAVASCRIPT_INTERFACE_NAME is the global name under
		// which page scripts find it.
		addJavascriptInterface(new DpsWebViewJavascriptInterface(_dpsWebViewContext.getCollectionContext(),
				_dpsWebViewContext.getContentContext(), new JavascriptEventToViewerGesture(this),
				_dpsWebViewContext.getWebViewId()), JAVASCRIPT_INTERFACE_NAME);
	}

	public DpsSystemWebViewClient getDpsWebViewClient() {
		return _webViewClient;
	}

	/**
	 * Clears the touch state of the last page before a load.
	 */
	public void preLoadContent() {
		resetGesture();
	}

	/**
	 * Starts loading the url; false when there is none.
	 */
	public boolean loadContent(String url) {
		// Only null is refused here; any other string goes straight to loadUrl.
		if (url == null) {
			return false;
		}
		loadUrl(url);
		return true;
	}

	/**
	 * Drops the page; about:blank gets no bridge scripts from the client.
	 */
	public void unloadContent() {
		// stopLoading halts any load still in progress before the blank page replaces it; the
		// touch state is cleared last.
		stopLoading();
		loadUrl("about:blank");
		resetGesture();
	}

	public void onPageFinished() {
		_dpsWebViewContext.onPageFinished();
	}

	public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
		_scrollListeners.addIfAbsent(scrollListener);
	}

	public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
		_scrollListeners.remove(scrollListener);
	}

	/**
	 * Passes the scroll to the context and tells the listeners when it reaches an edge.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_dpsWebViewContext != null) {
			_dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
		}

		DpsAbstractWebView.Direction direction = DpsAbstractWebView.Direction.NONE;
		// The checks run in order and only the first match counts: a scroll that moved down 10 and
		// right 5 and reached the bottom edge reports DOWN only.
		if (t > oldt && !canScrollVertically(1)) {
			direction = DpsAbstractWebView.Direction.DOWN;
		} else if (t < oldt && !canScrollVertically(-1)) {
			direction = DpsAbstractWebView.Direction.UP;
		} else if (l > oldl && !canScrollHorizontally(1)) {
			direction = DpsAbstractWebView.Direction.RIGHT;
		} else if (l < oldl && !canScrollHorizontally(-1)) {
			direction = DpsAbstractWebView.Direction.LEFT;
		}
		if (direction != DpsAbstractWebView.Direction.NONE) {
			for (DpsAbstractWebView.ScrollListener listener : _scrollListeners) {
				listener.onScrollEnd(direction);
			}
		}
	}

	/**
	 * Keeps copies of the gesture's down and up events and its latest position for the JavaScript
	 * hand-off. Rejected events, events without user interaction and events of a gesture the
	 * central detector owns do not reach the page.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports the event as not handled and records no touch state for it.
		if (_dpsWebViewContext != null && (_dpsWebViewContext.rejectOnTouchEvent(event)
				|| !_dpsWebViewContext.userInteractionEnabled())) {
			return false;
		}

		// Takes the same lock as the retrieve methods and resetGesture, so a caller never gets an
		// event while it is being replaced.
		synchronized (this) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A new gesture starts without an owner, and the last gesture's up event is
					// dropped so it cannot be paired with the new down.
					_gestureTarget = GestureTarget.UNKNOWN;
					_latestDownEvent = replace(_latestDownEvent, event);
					if (_latestUpEvent != null) {
						_latestUpEvent.recycle();
						_latestUpEvent = null;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A cancel is stored as the up event too, so every ended gesture has a closing
					// event to hand over.
					_latestUpEvent = replace(_latestUpEvent, event);
					break;
				default:
					break;
			}
			// Raw coordinates are relative to the screen, so they do not change with this view's
			// scroll or position.
			_latestX = event.getRawX();
			_latestY = event.getRawY();
		}

		// Checked after the event is recorded, so positions keep updating for a gesture the viewer
		// has taken over.
		if (_gestureTarget == GestureTarget.CENTRAL) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Gives the event to the web view itself, past the checks of onTouchEvent.
	 */
	public boolean consumeTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * The page gave up the gesture: the web view gets a cancel and leaves the rest to the viewer.
	 */
	public void cancelCurrentGestureForWebView() {
		// Posted to the main looper, so a call from any thread reaches the web view on the UI
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Down time, event time and meta state are 0; the position is the latest raw one,
				// the only position kept.
				final MotionEvent cancelEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, _latestX, _latestY, 0);
				consumeTouchEvent(cancelEvent);
				cancelEvent.recycle();
				// Set after the cancel has been delivered, so onTouchEvent turns down the rest of
				// this gesture and the viewer handles it.
				_gestureTarget = GestureTarget.CENTRAL;
			}
		});
	}

	public GestureTarget getGestureTarget() {
		return _gestureTarget;
	}

	public void setGestureTarget(GestureTarget gestureTarget) {
		_gestureTarget = gestureTarget;
	}

	/**
	 * Returns the gesture's down event and forgets it; the caller recycles it. Null when taken already.
	 */
	public synchronized MotionEvent retrieveLatestDownEventForConsumption() {
		// Nulling the field is what passes ownership on: resetGesture and the next down can no
		// longer recycle an event the caller is still using.
		final MotionEvent event = _latestDownEvent;
		_latestDownEvent = null;
		return event;
	}

	/**
	 * Returns the gesture's up (or cancel) event and forgets it; the caller recycles it.
	 */
	public synchronized MotionEvent retrieveLatestUpEventForConsumption() {
		final MotionEvent event = _latestUpEvent;
		_latestUpEvent = null;
		return event;
	}

	public float getLatestX() {
		return _latestX;
	}

	public float getLatestY() {
		return _latestY;
	}

	/**
	 * True when the page is wider than the view, so it can scroll sideways.
	 */
	public boolean isOffsetX() {
		// Range is the page's full width and extent is the visible part: a page 1500 wide in a
		// view 1000 wide gives true.
		return computeHorizontalScrollRange() > computeHorizontalScrollExtent();
	}

	/**
	 * True when the page is taller than the view.
	 */
	public boolean isOffsetY() {
		return computeVerticalScrollRange() > computeVerticalScrollExtent();
	}

	public IDpsWebViewSetting.WebViewType getWebViewType() {
		return _dpsWebViewContext.getWebViewType();
	}

	public boolean isViewerNavigationEnabled() {
		// Before initEngine there is no contract, and viewer navigation then counts as enabled.
		return _htmlContract == null || _htmlContract.isViewerNavigationEnabled();
	}

	/**
	 * Runs on load and unload under the same lock as the touch recording, and recycles both stored
	 * copies.
	 */
	private synchronized void resetGesture() {
		_gestureTarget = GestureTarget.UNKNOWN;
		if (_latestDownEvent != null) {
			_latestDownEvent.recycle();
			_latestDownEvent = null;
		}
		if (_latestUpEvent != null) {
			_latestUpEvent.recycle();
			_latestUpEvent = null;
		}
	}

	/**
	 * A copy is kept because the passed event is reused by the system after dispatch; the previous
	 * copy is recycled first.
	 */
	private static MotionEvent replace(MotionEvent old, MotionEvent event) {
		if (old != null) {
			old.recycle();
		}
		return MotionEvent.obtain(event);
	}
}
