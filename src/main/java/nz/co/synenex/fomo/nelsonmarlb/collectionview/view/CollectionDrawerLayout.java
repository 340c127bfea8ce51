/*
 * A DrawerLayout that chrome customization can disable outright, that swallows touches starting
 * near the left edge so a drawer swipe is not shared with the content beneath, and that places the
 * toolbar and drawer around the status bar and soft navigation bar. The constructor injects
 * dependencies from the application graph, reads whether the drawer is hidden, and posts
 * updateLayout to the UI thread. setActivity registers a device-flip handler that reruns
 * updateLayout. updateLayout passes _activity to the navigation-bar queries, and _activity is set
 * only by setActivity.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerAdapter;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class CollectionDrawerLayout extends DrawerLayout {
    /**
     * Edge-swipe width in pixels, read once from a dimension resource through the application
     * context and rounded to an int.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    private boolean _forceConsumeGesture = false;
    private boolean _isDrawerDisabled = false;
    private Activity _activity = null;

    public CollectionDrawerLayout(Context context) {
        this(context, null);
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must come before the next line, since _chromeCustomization and the other @Inject fields
        // stay null until injection fills them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // Deferred rather than called inline: updateLayout looks up child views by id, and
        // children inflated from XML are not yet added while the constructor runs.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLayout();
            }
        }, 0, true);

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "createCollectionDrawerLayout");
    }

    public void setActivity(Activity activity) {
        _activity = activity;
        ((DpsActivity) _activity).getDeviceFlippedSignal().add(_deviceFlippedHandler);
    }

    @Override
    public void openDrawer(int gravity) {
        // When disabled, even programmatic opens do nothing.
        if (!_isDrawerDisabled) {
            super.openDrawer(gravity);
            DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x openDrawer", hashCode());
            // After opening, the drawer list's adapter is refreshed if it reports a need, and the
            // list scrolls to its selected item.
            DrawerView drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (drawerView != null) {
                DrawerAdapter drawerAdapter = drawerView.getDrawerAdapter();
                if (drawerAdapter != null) {
                    drawerAdapter.updateIfNeeded();
                }
                drawerView.scrollToSelectedItem();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the content below handle every touch while the drawer is disabled.
        if (_isDrawerDisabled) {
            return false;
        }
        // If there is a tiny edge swipe, we need to make sure to eat
        // all touch events until the pointer is released (i.e. don't
        // allow the CollectionView from receiving events here).
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getRawX is in screen coordinates, so only a down within SWIPE_OPEN_THRESHOLD pixels
            // of the screen's left edge starts forced consumption.
            if (event.getRawX() < SWIPE_OPEN_THRESHOLD) {
                _forceConsumeGesture = true;
            }
        }
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // Recomputed on every event. With a threshold of 20, a down at x=10 sets it true and
            // moves keep it true. ACTION_UP or ACTION_CANCEL sets it false, but that final event
            // is still passed to super and consumed.
            _forceConsumeGesture = (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(event);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_isDrawerDisabled) {
            return false;
        }
        // Focus is requested on every intercept check. Interception is left to DrawerLayout only
        // while the left drawer is visible; otherwise the content keeps the touches.
        requestFocus();
        return isDrawerVisible(Gravity.LEFT) ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent has determined our size. Because we're fullscreen, we
        // don't care about our content's size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Sets the toolbar's top margin to the status bar height. Unless the HUD is ALWAYS_OFF, it
     * also gives the drawer the same top margin. For a bottom navigation bar, the drawer's bottom
     * margin becomes the bar height. For a left bar, the app bar is shifted right by the bar width
     * and the drawer is padded by it; for a right bar, the app bar gets a right margin and the
     * drawer padding is cleared. Any other position leaves these values as they were.
     */
    private void updateLayout() {
        View toolbarContainer = findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbarContainer.getLayoutParams();
        toolbarLayoutParams.topMargin = _deviceUtils.getStatusBarHeight();

        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            View drawerList = findViewById(R.id.drawer);
            LayoutParams params = (LayoutParams) drawerList.getLayoutParams();
            View appLayout = findViewById(R.id.app_bar_layout);
            FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) appLayout.getLayoutParams();
            params.topMargin = _deviceUtils.getStatusBarHeight();
            int navBarWidth = _deviceUtils.getSoftNavigationBarWidthInActivity(_activity);

            switch (_deviceUtils.getSoftNavigationBarPosition(_activity)) {
                case BOTTOM:
                    params.bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(_activity);
                    break;
                case LEFT:
                    viewParams.leftMargin = navBarWidth;
                    viewParams.rightMargin = 0;
                    drawerList.setPadding(navBarWidth, 0, 0, 0);
                    break;
                case RIGHT:
                    viewParams.leftMargin = 0;
                    viewParams.rightMargin = navBarWidth;
                    drawerList.setPadding(0, 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Created by field initialization, which runs before the constructor body, so it is non-null
     * by the time setActivity registers it; each dispatch recomputes margins for the new
     * navigation bar position.
     */
    private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            updateLayout();
        }
    };
}
