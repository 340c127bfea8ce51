/*
 * Hosts the collection-browsing screen. It builds a drawer layout with a toolbar, a HUD controller
 * and a side drawer, puts a CollectionFragment in it, and swaps in new fragments on the fragment
 * back stack as the reader moves through content. Navigation requests arrive as URIs or LoadAt
 * values from intents, the drawer, search and the action bar. A pending URI waits in the static
 * _navToUri until a CollectionContext has been set and the activity is running. Orientation and
 * multi-window size are compared with the values captured in onCreate, and a mismatch leads to a
 * single guarded recreate(). Preflight builds add publication access checks and a path back to the
 * project list, and each instance registers its own broadcast receiver to learn which app a share
 * went to.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.ACTIVITY;
import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.CHROME_CUSTOMIZATION;
import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.DRAWER;
import static nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory.NAVIGATION_CONTROLLER;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeDrawerContainer;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.HudViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAt;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerMenuItem;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallDialogFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.TestActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightNavigator;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.push.DpsGcmListenerService;
import nz.co.synenex.fomo.nelsonmarlb.push.PushService;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService;
import nz.co.synenex.fomo.nelsonmarlb.transition.SimpleTransitionListener;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.GenerateCoverageReport;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PerformanceLogger;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * Acts as the SearchView query listener only to track repeated submissions. The search itself
 * arrives later as an ACTION_SEARCH intent in onNewIntent, where _lastSubmittedSearchQuery filters
 * out a query identical to the previous one.
 */
public class CollectionActivity extends DpsActivity implements SearchView.OnQueryTextListener {

    /**
     * All injected fields are filled by the application graph inside the constructor, so they are
     * ready before onCreate or any other lifecycle callback runs.
     */
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject AuthenticationModel _authenticationModel;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject CollectionEvents _collectionEvents;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject NetworkUtils _networkUtils;
    @Inject PreferencesService _preferencesService;
    @Inject PreflightModel _preflightModel;
    @Inject ReferralMetrics _referralMetrics;
    @Inject RendererFactory _rendererFactory;
    @Inject SearchEvents _searchEvents;
    @Inject ViewFactory _viewFactory;
    @Inject SettingsService _settingsService;
    @Inject SocialShareService _socialShareService;
    @Inject BackgroundExecutor _executor;
    @Inject PushService _pushService;
    @Inject ThreadUtils _threadUtils;

    /**
     * Stays null when onCreate finishes early or skips the layout because of a wrong orientation,
     * which is why updateDrawerToggle, onRestoreInstanceState and onConfigurationChanged check it
     * before use.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    protected DrawerView _drawerView = null;

    /**
     * The fragment currently shown in R.id.collection_container under the tag "fragment_tag".
     * navigateTo replaces it, onBackPressed re-reads it by tag after a pop, and
     * resetAndRecreateActivity sets it to null, which changes what onSaveInstanceState writes.
     */
    private CollectionFragment _fragment = null;

    private HudViewController _hudController;
    /**
     * Carries state from onDown to onSingleTapConfirmed of the same tap, so a tap that has just
     * hidden the HUD does not toggle it straight back to visible.
     */
    private boolean _hudAlreadyHidden = false;

    private Menu _menu;
    /**
     * Only changes on versions below Lollipop, because only those versions enter the branches in
     * the action-mode callbacks that set and clear it.
     */
    private boolean _isSupportActionModeActive = false;
    private boolean _isDrawerDisabled = false;
    /**
     * Set only below Lollipop. The scroll-position handler finishes this mode when the focused
     * element changes.
     */
    private ActionMode _actionMode = null;
    private TextView _previewModeLabel;
    /**
     * Static, so it is shared by every instance of this activity. A URI stored while one instance
     * is stopped can be handled by a later instance in onResume or setCollectionContext, and each
     * of those clears it after handing it to the navigation controller.
     */
    private static Uri _navToUri = null;

    /**
     * Null means the app-side orientation check has not run yet. activityInWrongOrientationFromApp
     * computes it once per instance and returns the cached value afterwards.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Usable screen size captured in onCreate. isActivityDimensionChangedInMultiWindow compares
     * the current size against it.
     */
    private Dimension _activityDimension = null;
    /**
     * Orientation captured in onCreate. activityInWrongOrientationFromDevice compares the current
     * orientation against it.
     */
    private Orientation _activityOrientation = null;
    /**
     * Once shouldRecreate sets this to true, it is not recomputed. onConfigurationChanged clears
     * it when neither mismatch holds any more, and resetAndRecreateActivity forces it to true.
     */
    private boolean _shouldRecreate = false;
    /**
     * Makes super.recreate() run at most once per instance, even when an immediate call and a
     * delayed posted call both reach recreate().
     */
    private boolean _calledRecreate = false;
    /**
     * Set only through setCollectionContext. While it is null, navTo URIs and search intents are
     * deferred or skipped.
     */
    private CollectionContext _collectionContext;

    /**
     * Registered on the application context under the action "social.analytics." plus
     * _socialShareReceiverId. The same id goes into the share intent, so the chosen-app broadcast
     * comes back to this instance only.
     */
    private BroadcastReceiver _socialShareReceiver;
    private String _socialShareReceiverId;

    //saves last query text that has been submitted, so that we do not process it twice.
    //Cleared in onQueryTextChange() whenever the text differs from it.
    private String _lastSubmittedSearchQuery = null;

    /**
     * Shown and wired only in preflight builds, and hidden otherwise.
     */
    private View _preflightMyProjectsButton;

    /**
     * Filled either from the restored bundle in onCreate or in onSaveInstanceState when the drawer
     * is open. It is applied to the drawer view once a collection context exists and then nulled,
     * so the state is restored a single time.
     */
    private Parcelable _drawerSavedState = null; // Used during rotation

    //saved so it can be restored in onSaveInstanceState() when no fragment was created
    private Bundle _savedInstanceState = null;


    /**
     * Injection has to happen here, before onCreate, because onCreate uses injected services
     * before calling anything else that could supply them.
     */
    public CollectionActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(ACTIVITY, "CollectionActivity@%x init", this.hashCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this line
        // comes before super.onCreate and setContentView. Content transitions are needed for the
        // fragment Fade and move transitions in navigateTo.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            //look for a flag that we are having a warm launch (restore from rotation)
            boolean warmLaunch = savedInstanceState.getBoolean("warmLaunch", false);
            if (warmLaunch)
            {
                // A static flag on the scroll position manager. This file only sets it, so a
                // restored instance tells scroll handling that a rotation restore is under way.
                CollectionScrollPositionManager.IS_ROTATING = true;
            }

            //saved off so it can be restored in onSaveInstanceState() if no fragment gets created
            _savedInstanceState = savedInstanceState;

            //drawer state is saved off and restored later, once the drawer view is ready
            _drawerSavedState =  savedInstanceState.getParcelable("drawer_state");
        }

        // Styles are initialised before customizeChrome reads style descriptors and before
        // shouldHideDrawer is asked. This step runs even when the activity is about to finish.
        _chromeCustomization.initStyles();

        this.customizeChrome();

        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // A second instance can be stacked onto an existing task by an external launch. Only
        // non-root instances are checked, so the task root is never closed here.
        if (!isTaskRoot()) {

            // detect and kill multiple instances of activity which is possible when
            // launched from an external application
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // A launcher MAIN intent that lands on a non-root instance is closed, leaving the
            // existing instance lower in the task to carry on. The early return skips all layout
            // setup, so every view field stays null.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }

            // Receiving the finish action means this is a new instance of CollectionActivity
            // which we want to shut down. See CollectionActivity.navigateTo
            if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }
        // Baseline size and orientation for the later wrong-orientation and multi-window checks.
        // They are taken before the first check below uses them.
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        _activityOrientation = _deviceUtils.getCurrentOrientation();

        // In the wrong orientation nothing else is built: no layout, HUD, fragment or receiver.
        // onCreateOptionsMenu then shows no menu, and onStart or onConfigurationChanged recreates
        // the activity.
        if (activityInWrongOrientation()) {
            DpsLog.d(ACTIVITY, "Not creating activity due to being in the wrong orientation");
        } else {

            // PhoneGap server previews skip the access check, here and in onStart and onResume.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {

                // Revoke access if viewing the current publication is no longer permitted
                checkAndRevokePreflightAccess();
            }

            // Clears gesture state left by an earlier instance, because the detector is an
            // injected object that may outlive this activity.
            _gestureDetector.reset();

            _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);

            setContentView(_drawerLayout);

            // The toolbar lives inside the inflated drawer layout, so it can only be looked up
            // after setContentView.
            Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            _hudController = _controllerFactory.createHudViewController(this);

            // Hardware volume keys adjust the media stream while this activity is in front, not
            // the ringer.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The HUD controller needs the drawer layout it shows and hides, so this is set right
            // after the controller is created.
            _hudController.setCollectionDrawerLayout(_drawerLayout);

            // The toggle subclass keeps the HUD locked visible whenever the drawer is even partly
            // open. For example, slideOffset 0.3 locks it, and 0 (fully closed) unlocks it, so the
            // HUD cannot hide under a sliding drawer.
            _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.openDrawer, R.string.closeDrawer) {

                @Override
                public void onDrawerSlide(final View drawerView, final float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);

                    if (slideOffset > 0) {
                        _hudController.lockShown();
                    }
                    else {
                        _hudController.unlock();
                    }
                }

                @Override
                public void onDrawerOpened(final View drawerView) {
                    super.onDrawerOpened(drawerView);
                    _hudController.lockShown();

                    //hiding keyboard
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null && getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerClosed(final View drawerView) {
                    super.onDrawerClosed(drawerView);
                    _hudController.unlock();
                }
            };
            _drawerLayout.setDrawerListener(_drawerToggle);
            // With the chrome-configured drawer hidden, the hamburger indicator is off from the
            // start. updateDrawerToggle then uses the home button as an Up arrow instead.
            _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

            // A NAVTO action carries its target in the intent data. A navTo value found by
            // getNavToFromIntent is assigned afterwards, so it wins when both are present.
            if (getIntent() != null && "dps.action.NAVTO".equals(this.getIntent().getAction())) {
                _navToUri = this.getIntent().getData();
            }

            //Store navTo in the activity so it is instantly available in onResume()
            String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
            if (navTo != null) {
                _navToUri = Uri.parse(navTo);
            }

            // The fragment is created or restored under "fragment_tag", the same tag
            // onSaveInstanceState stores it under and onBackPressed looks it up by. The result may
            // be null, which the log and later null checks allow for.
            _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");
            DpsLog.v(ACTIVITY, "CollectionActivity(%x) created _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);
            // Syncs the hamburger icon with the drawer's current open or closed state after the
            // fragment is in place.
            _drawerToggle.syncState();

            _chromeCustomization.registerViews(ChromeViewType.MENU, (ChromeDrawerContainer) findViewById(R.id.drawer));
            _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            // The drawer view may be missing from the layout. If a collection context already
            // exists, it and any pending drawer state are applied now; otherwise
            // setCollectionContext applies them later.
            if (_drawerView != null) {
                _drawerView.init();
                if (_collectionContext != null) {
                    _drawerView.setCollectionContext(_collectionContext);
                    if (_drawerSavedState != null) {
                        _drawerView.setDrawerState(_drawerSavedState);
                        _drawerSavedState = null;
                    }
                }
            }

            _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
            if (_previewModeLabel != null) {
                // The preview label appears only in preview mode outside preflight builds. In
                // every other case it is hidden.
                if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                    _previewModeLabel.setVisibility(View.VISIBLE);
                } else {
                    _previewModeLabel.setVisibility(View.GONE);
                }
            }

            _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
            if (_preflightMyProjectsButton != null) {
                if (MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                    _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                    _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the stored preflight orientation and publication before
                            // leaving matches the root back-press path in onBackPressed, so the
                            // project list starts with no project selected.
                            _preferencesService.setString("PreflightOrientation", null);
                            _preferencesService.setString("PreflightPublication", null);
                            PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                        }
                    });
                } else {
                    _preflightMyProjectsButton.setVisibility(View.GONE);
                }
            }

            // Registered only when the full layout was built. onDestroy checks the receiver for
            // null before unregistering, because of the early-return and wrong-orientation paths.
            registerSocialBroadcastReceiver();
        }
    }

    /**
     * Applies configured colours to the window before the layout exists. A missing descriptor or a
     * null colour leaves the theme defaults untouched.
     */
    private void customizeChrome() {

        //customize background color
        final ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if (baseStyleDescriptor != null && baseStyleDescriptor.backgroundColor != null) {
            // backgroundColor is a boxed Integer, and null means no override. The article style's
            // colour becomes the window background behind every fragment.
            final ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor.intValue());
            getWindow().setBackgroundDrawable(colorDrawable);
        }

        //customize status bar color
        final ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (statusBarStyleDescriptor != null && statusBarStyleDescriptor.backgroundColor != null) {
            final Window win = getWindow();
            // The system-bar flag is added on every version, but the status bar colour itself is
            // only set from Lollipop on.
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                win.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }

    /**
     * Only the presence of the "phonegapServer" key matters, not its value. Such previews bypass
     * preflight access checks and the project-list path on back press.
     */
    private boolean isPreviewFromPhoneGapServer() {
        final Bundle extras = getIntent().getExtras();
        return extras != null && extras.containsKey("phonegapServer");
    }

    private void checkAndRevokePreflightAccess() {
        // The current publication's name serves as the id checked against the preflight model's
        // permissions.
        final String publicationId = ((Publication) MainApplication.getPublication().getCurrent()).getName();
        if (!_preflightModel.isPublicationViewPermitted(publicationId)) {
            // The prompt goes through runOnUiThread so this method works whichever thread calls
            // it, including the account-list signal handler.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });
        }
    }

    /**
     * Chooses the home-button style from the collection element being shown. With the drawer
     * disabled, only nested collections get an Up arrow. With the drawer enabled, top-level
     * collections show the hamburger and nested ones do not; a null element falls back to the back
     * stack depth, so depth 0 shows the hamburger and depth 2 hides it.
     */
    public void updateDrawerToggle(final CollectionElement collectionElement) {
        if (_drawerToggle != null) {
            if (_isDrawerDisabled) {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (collectionElement == null || collectionElement.isTopLevelCollection()) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }
            } else {
                if (collectionElement == null) {
                    //this is during the first iteration or some transition states,
                    //enable the hamburger only while nothing is on the back stack
                    _drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
                } else if (collectionElement.isTopLevelCollection()) {
                    _drawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    _drawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
        }
    }

    /**
     * "warmLaunch" is written on every save, so any restored instance sets the rotation flag in
     * onCreate. Drawer state is captured only when the drawer is open and no earlier state is
     * still waiting to be applied.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        //save off a flag that we are having a warm launch (restore from rotation)
        outState.putBoolean("warmLaunch", true);
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
            if (_drawerSavedState == null) {
                if (_drawerLayout != null && _drawerView != null) {
                    if (_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        DpsLog.v(DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
                        _drawerSavedState = _drawerView.getDrawerState();
                    }
                }
            }
            // Pending state from an earlier restore is written again here, so it survives repeated
            // rotations that happen before a collection context applies it.
            if (_drawerSavedState != null) {
                outState.putParcelable("drawer_state", _drawerSavedState);
            }
        } else
        {
            //restore the savedInstanceState
            if (_savedInstanceState != null)
            {
                // With no fragment (layout skipped or reset), the bundle received in onCreate is
                // copied forward. A second quick recreation therefore keeps the earlier fragment
                // and drawer state.
                outState.putAll(_savedInstanceState);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart. The drawer is reopened only if its saved state has not yet been
        // consumed by the drawer view. onDrawerOpened is called by hand so the HUD lock and
        // keyboard hiding run as they would for a user opening it.
        if (_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null) {
            DpsLog.v(DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        } else {
            DpsLog.v(DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A pending recreation skips all other start-up work. Dual-orientation activities wait
        // 1000 ms, others 1 ms, and recreate() still decides whether anything actually happens.
        if (shouldRecreate()) {
            recreateActivity(isDualOrientation() ? 1000 : 1);
        } else {
            //ask for usage tracking opt-in if required
            if (_analyticsTracker.isOptInDialogRequired()) {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            } else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // The push opt-in is pushed to the service from the stored preference on each start,
            // so a change made in settings takes effect when the user returns.
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            // Setup handlers for hiding/showing ui controls (hud) based on gesture actions
            _gestureListener.setRoot(getWindow().getDecorView());
            //we don't want to add this listener if the HUD is Always Hidden or Always Shown
            if (_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT)
            {
                // Example of one tap while the HUD is visible: onDown hides it, consumes the
                // gesture and records _hudAlreadyHidden. onSingleTapConfirmed then skips the
                // toggle. On a later tap with the HUD hidden, onDown leaves the flag false, and
                // the confirmed tap toggles the HUD back on.
                _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener()  {

                    @Override
                    public boolean onDown(MotionEvent e) {

                        boolean isGestureConsumed = false;

                        //cache it - to use during onSingleTapConfirmed
                        _hudAlreadyHidden = false;

                        //tap on the screen hides hud if visible
                        if (_hudController != null && _hudController.isVisible()) {

                            _hudController.hide();

                            //tells DpsGestureDetector to ignore events for this screentap
                            isGestureConsumed = true;

                            //cache it - to use during onSingleTapConfirmed
                            _hudAlreadyHidden = true;
                        }

                        return isGestureConsumed;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        boolean isGestureConsumed = false;

                        //hide the keyboard, if it's shown
                        InputMethodManager imm = (InputMethodManager) CollectionActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        // Clearing focus as well as hiding the keyboard stops a focused field from
                        // bringing the keyboard straight back.
                        final View currentFocus = getCurrentFocus();
                        if (imm != null && currentFocus != null) {
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            currentFocus.clearFocus();
                        }

                        if ((_hudController != null) && !_hudAlreadyHidden) {
                            toggleHud();

                            //tells DpsGestureDetector to ignore events for this screentap
                            isGestureConsumed = true;
                        }

                        return isGestureConsumed;
                    }

                });
            }

            // The handler is added here and removed in onStop, so access is only rechecked while
            // the activity is started. Proofing follows the same start and stop pairing.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
                ProofingService.enableProofing(this);
            }
        }
    }

    /**
     * Each refresh of the preflight account list re-runs the access check, so losing access takes
     * effect while the screen is open.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler =
            new Signal.Handler<List<MasterAccount>>() {
                @Override
                public void onDispatch(List<MasterAccount> data) {
                    checkAndRevokePreflightAccess();
                }
            };

    @Override
    protected void onResume() {
        super.onResume();

        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // A navTo stored while no context existed, or while the activity was stopped, is handled
        // here once both conditions allow it. The static is then cleared so the URI is handled
        // once.
        if (_navToUri != null && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        // Resets the HUD to appropriate state.
        if (_hudController != null) {
            // The HUD controller decides its own resumed state. The null check covers instances
            // that skipped the layout.
            _hudController.resetState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Undoes the preflight registration made in onStart. Unlike onStart, this does not check
        // for a PhoneGap preview.
        if (MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
            ProofingService.disableProofing(this);
        }

    }

    /**
     * Each handled item type falls through to closeDrawer below. Unknown types return before it,
     * leaving the drawer open. SIGN_IN toggles: a signed-in user is signed out, otherwise an
     * authentication dialog is shown.
     */
    public void onDrawerItemSelected(final DrawerMenuItem item) {
        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                // Wait for drawer to close before navigating
                _threadUtils.postOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                navigateToTlcElement(navTo);
                            }
                        }, 155, false);
                break;
            case SETTINGS:
                final Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case SIGN_IN:
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                } else {
                    if (_authenticationModel.isAuthenticationUsingWebView()) {
                        // Web-view authentication needs the network, so offline users get an alert
                        // instead. Native authentication is shown regardless of connectivity.
                        if (_networkUtils.isOnline()) {
                            WebViewAuthenticationFragment.showAuthenticationDialog(this);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.authenticationNoNetwork)
                                    .setPositiveButton(R.string.alert_ok, null)
                                    .create()
                                    .show();
                        }
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(this);
                    }
                }
                break;
            case TEST_ACTIVITY:
                // The intent is built from the application's current activity, not from this
                // instance.
                final Intent testActivityIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(testActivityIntent);
                break;
            default:
                return;
        }
        _drawerLayout.closeDrawer(Gravity.LEFT);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the activity go to the shared gesture detector, and its answer is
        // returned as the handled flag.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Renderer logging and bitmap release happen only when the activity is really ending, not
        // when it is destroyed for a recreation.
        if (isFinishing()) {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }
        if (_hudController != null) {
            _hudController.onDestroy();
        }
        // Each of these objects is created only by a completed onCreate, so each is checked before
        // teardown.
        if (_socialShareReceiver != null) {
            unregisterSocialBroadcastReceiver();
        }
        if (_drawerView != null) {
            _drawerView.getDrawerAdapter().onDestroy();
        }

        // Dismissed on every destroy, including recreations, so the opt-in prompt is not left tied
        // to a destroyed window. onStart shows it again if it is still needed.
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        boolean success = false;
        DpsLog.d(ACTIVITY, "%s@%x - onCreateOptionsMenu()", this.getClass().getSimpleName(), this.hashCode());

        // Returning false in the wrong orientation keeps the menu from being shown. In that state
        // _hudController was never created, so it could not receive the menu anyway.
        if (!activityInWrongOrientation()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);

            _menu = menu;
            //Give menu to hud controller to handle collapse/expand
            _hudController.setActionBarMenu(menu);

            // Performance builds add items in group 1 with ids 1 to 6. onOptionsItemSelected
            // matches those raw numbers, so the ids must not collide with resource ids.
            if (MainApplication.isPerformance()) {
                menu.add(1, 1, 0, "Enable Performance Log");
                menu.add(1, 2, 1, "Disable Performance Log");
                menu.add(1, 3, 2, "Write Performance Log");
                menu.add(1, 4, 3, "Delete Performance Log");
                menu.add(1, 5, 4, "Write Network Log");
                menu.add(1, 6, 5, "Write Code Coverage Data");
            }

            success = true;
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnVal = false;

        // The fragment gets the first chance at each item, then the drawer toggle, which handles
        // the hamburger tap. Only the remaining items reach the branches below.
        if (_fragment != null && _fragment.onOptionsItemSelected(item)) {
            returnVal = true;
        } else if (_drawerToggle.onOptionsItemSelected(item)) {
            returnVal = true;
        } else {
            final int itemId = item.getItemId();

            if (itemId == android.R.id.home) {
                //
                // NOTE: This code is only executed for the action bar back button.
                // onKeyDown(KEYCODE_BACK) followed by onBackPressed() is more complete.
                //
                final CollectionContext colContext = _fragment.getCollectionContext();

                if (colContext != null) {
                    _referralMetrics.setMetrics(
                            colContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
                }

                // At the root of the back stack, Up jumps to the first viewable child of the
                // drawer collection. For example, with children [A, B, C] it navigates to A.
                // Deeper in the stack, Up behaves like a back press.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    if (colContext != null) {
                        final Collection currentCollection = _collectionContext.getDrawerCollection();
                        // A shell collection has no loaded content, so Up does nothing there.
                        if(!currentCollection.isShell()) {
                            final ISignalingPagedChunk leadingChunk = currentCollection.getLeadingChunk();
                            if (leadingChunk != null) {
                                // A copy of the leading chunk's viewable elements is taken before
                                // the first entry is read.
                                final List<CollectionElement> children = new ArrayList<>(leadingChunk.getViewableElements());
                                if (!children.isEmpty()) {
                                    final CollectionElement firstChild = children.get(0);
                                    navigateToTlcElement(firstChild);
                                }
                            }
                        }
                    }
                } else {
                    onBackPressed();
                }
                returnVal = true;

            } else if (itemId == R.id.social_share_button) {
                actionSocialShare();
                returnVal = true;
            } else if (itemId == R.id.refresh_button) {
                refreshCollection();
                returnVal = true;
            } else if (itemId == 1) {
                PerformanceLogger.isPerformanceLogEnabled = true;
                returnVal = true;
            } else if (itemId == 2) {
                PerformanceLogger.isPerformanceLogEnabled = false;
                returnVal = true;
            } else if (itemId == 3) {
                PerformanceLogger.writePerformanceMetricToFile();
                returnVal = true;
            } else if (itemId == 4) {
                PerformanceLogger.deletePerformanceMetricFile();
                returnVal = true;
            } else if (itemId == 5) {
                PerformanceLogger.writeNetworkLog();
                returnVal = true;
            } else if (itemId == 6) {
                GenerateCoverageReport.write();
                returnVal = true;
            } else {
                returnVal = super.onOptionsItemSelected(item);
            }
        }

        return returnVal;
    }

    /**
     * Sharing starts only for an Article in a publication with social sharing enabled. Passing
     * _socialShareReceiverId lets this instance's receiver report which app was chosen.
     */
    public void actionSocialShare() {
        final CollectionElement collectionElement = getCollectionElementInFocus();
        final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();

        if (collectionElement != null && publicationRef != null) {
            final Publication publication = publicationRef.getCurrent();
            final ContentElement contentElement = collectionElement.getContentElement();

            if (publication != null && publication.isSocialSharingEnabled() && contentElement instanceof Article){
                startActivity(_socialShareService.getShareIntent(getApplicationContext(), collectionElement, _socialShareReceiverId));
            }else {
                DpsLog.d(ACTIVITY,"Social sharing only available for articles");
            }
        }
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        DpsLog.v(ACTIVITY, "%s@%x - onQueryTextChange(): %s", this.getClass().getSimpleName(), this.hashCode(), newText);

        // Any text different from the last submitted query clears the guard. For example, after
        // submitting "tide" and editing to "tides", resubmitting "tide" runs a new search.
        // Returning false leaves default handling to the SearchView.
        if (newText == null || !newText.equals(_lastSubmittedSearchQuery)) {
            _lastSubmittedSearchQuery = null;
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        DpsLog.v(ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", this.getClass().getSimpleName(), this.hashCode(), query);
        // Returning false lets the SearchView perform its default submit, which delivers the query
        // back through onNewIntent as ACTION_SEARCH.
        return false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        DpsLog.d(ACTIVITY, "%s@%x - onNewIntent()", this.getClass().getSimpleName(), this.hashCode());

        // CollectionActivity can be launched from other activities so the
        // navTo may be passed in and handled here.
        final String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            DpsLog.d(ACTIVITY, "onNewIntent() navTo: %s", navTo);
            _navToUri = Uri.parse(navTo);
        }

        // Search runs only when the current publication has search enabled. Otherwise a search
        // intent falls through to the later branches.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && ((Publication) MainApplication.getPublication().getCurrent()).isSearchEnabled()) {
            final String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, searchQuery);

            if (_collectionContext == null) {
                DpsLog.e(ACTIVITY, "CollectionContext was null when handling a search.");
            } else if (searchQuery == null) {
                DpsLog.e(ACTIVITY, "Search query was null");
            }  else if (searchQuery.equals(_lastSubmittedSearchQuery)) {
                DpsLog.d(ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");
            }
            else {
                _lastSubmittedSearchQuery = searchQuery;

                //The followup collection view event is not wanted for a search. Hence ignored.
                _collectionEvents.ignoreNextView();

                // Keep the search term for tracking interactions within the search results
                _searchEvents.setSearchTerm(searchQuery);

                // Track the search execution for the current collection element
                _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

                final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);

                // Results open as a new fragment on the back stack, so back returns to the
                // collection the search started from.
                navigateTo(loadAt, null, false);
            }
        }
        else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            final String targetProjectId = intent.getExtras().getString("PreflightPublication");
            String currentProjectId = null;

            if(targetProjectId != null && _collectionContext != null){
                final UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
                if(publicationRef != null){
                    final Publication publication = publicationRef.getCurrent();
                    if(publication != null)
                        currentProjectId = publication.getName();
                }
            }

            if(!Objects.equals(currentProjectId, targetProjectId)) {
                resetAndRecreateActivity();
            }
        }
        else if (intent.hasExtra(DpsGcmListenerService.INTENT_SOURCE) && intent.getStringExtra(DpsGcmListenerService.INTENT_SOURCE).equals(DpsGcmListenerService.PUSH)) {
            // Only push intents replace the activity's intent. Other intents handled here leave
            // getIntent returning the original launch intent.
            setIntent(intent);
        }
        // When Collection/Article is sideloaded from external app. Start Collection/Article explicitly
        else {
            final LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            // Only a sideloading LoadAt opens content from an external app here, pushed as a new
            // fragment on the existing back stack.
            if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                // add new CollectionFragment on top of the existing activity
                navigateTo(loadAt, null, false);
            }
        }
    }

    /**
     * Called whenever the device configuration changes which, in this case,
     * can be device orientation.
     *
     * @see {@link #_activityInWrongOrientation} for further details
     * @param newConfig The configuration that has changed
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A recreation is triggered only while one is pending and a mismatch still holds. A
        // resumed activity recreates at once, otherwise after a 1 ms post. If the mismatch has
        // gone away, the pending flag is cleared and the change is handled normally.
        if (shouldRecreate()) {
            if (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow()) {
                if (this.isActivityResumed()) {
                    DpsLog.d(ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", this.hashCode());
                    recreateActivity(0);
                    return;
                } else {
                    DpsLog.w(ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.", this.hashCode());
                    recreateActivity(1);
                    return;
                }
            } else {
                _shouldRecreate = false;
            }
        }

        // pass orientation change to the drawer toggle if the drawer toggle exists
        if (_drawerToggle != null) {
            // The drawer toggle adjusts its icon to the new configuration. This is skipped when a
            // recreation was triggered above.
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Check if the app should recreate the activity: the screen is interactive, the activity
     * is not stopped, and the activity is either in the wrong orientation or its dimensions
     * changed in multi-window mode. Once set, the result stays set.
     *
     * @return True if the app should recreate the activity.
     *
     */
    @SuppressWarnings("deprecation")
    public boolean shouldRecreate() {
        // Recomputed only while the flag is false. isInteractive is used from KitKat Watch on,
        // isScreenOn before it, so a rotation with the screen off does not cause a recreation.
        if (_shouldRecreate == false) {
            final PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            boolean isScreenActive;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                isScreenActive = pm.isInteractive();
            }
            else{
                isScreenActive = pm.isScreenOn();
            }
            _shouldRecreate = !isActivityStopped() && isScreenActive &&
                    (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
        }

        DpsLog.v(ACTIVITY, "%s@%x - shouldRecreate=%s", this.getClass().getSimpleName(), this.hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    /**
     * Outside multi-window mode, or below N, this reports no change. For example, a captured size
     * of 1080x960 against a current 1080x1200 counts as changed, and equal width and height do
     * not.
     */
    private boolean isActivityDimensionChangedInMultiWindow() {
        boolean isDimensionChanged = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            final Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);
            DpsLog.v(ACTIVITY, "Dimension changed:%s", !(_activityDimension.equals(currentDimension)));
            isDimensionChanged = _activityDimension.width != currentDimension.width || _activityDimension.height != currentDimension.height;
        } else {
            DpsLog.v(ACTIVITY, "Dimension changed:false");
        }

        return isDimensionChanged;
    }

    /** Determine if the activity is in a wrong orientation. 2 cases.
     *
     * - If the orientation set by the app does not match
     * - If the device orientation differs from the one the activity was created in
     *
     * @see {@link #shouldRecreate()}
     * @return True if the activity is in a wrong orientation
     */
    private boolean activityInWrongOrientation() {
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    /**
     * The answer from _deviceUtils.setOrientation is cached on the first call, so later calls in
     * this instance return the same value. On N and later a true result is dropped while in
     * multi-window mode.
     */
    private boolean activityInWrongOrientationFromApp() {
        if (_activityInWrongOrientation == null) {
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation) {
                _activityInWrongOrientation = !isInMultiWindowMode();
            }
        }

        DpsLog.v(ACTIVITY, "Wrong orientation from app:%s", _activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    /**
     * The live orientation is only compared when the activity can rotate or is in multi-window
     * mode. For example, created in PORTRAIT and now in LANDSCAPE gives true. Fixed-orientation
     * activities outside multi-window always get false here.
     */
    private boolean activityInWrongOrientationFromDevice() {
        boolean isWrongOrientationFromDevice = false;

        if (isDualOrientation() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())) {
         isWrongOrientationFromDevice =  _activityOrientation != _deviceUtils.getCurrentOrientation() ? true : false;
        }

        DpsLog.v(ACTIVITY, "Wrong orientation from device:%s", isWrongOrientationFromDevice);

        return isWrongOrientationFromDevice;
    }

    /**
     * Determine if the activity follows the user's preferred orientation,
     * which means it can rotate.
     *
     * @return True if the requested orientation is the user's preferred orientation
     */
    private boolean isDualOrientation() {
        // SCREEN_ORIENTATION_USER is the only requested value treated as rotatable. It also sets
        // the longer 1000 ms delay in onStart.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * The drawer view stops laying out before the activity is torn down. A zero delay recreates
     * directly, and anything else posts to the UI thread. Either way the guards in recreate()
     * decide whether recreation happens.
     */
    private void recreateActivity(long delayMs) {
        DpsLog.d(ACTIVITY, "%s@%x - recreateActivity()", this.getClass().getSimpleName(), this.hashCode());
        if (_drawerView != null) {
            _drawerView.setSuppressLayout(true);
        }

        // Recreate immediately or after the given delay
        if (delayMs == 0) {
            recreate();
        } else  {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, delayMs, false);
        }
    }

    /**
     * Posted with a 1 ms delay. All fragments are removed so the new instance does not restore the
     * old project's fragments. _fragment is nulled so onSaveInstanceState writes the earlier
     * bundle instead, and the pending flag is forced so the guarded recreate() goes ahead.
     */
    private void resetAndRecreateActivity() {
        DpsLog.d(ACTIVITY, "%s@%x - resetAndRecreateActivity()", this.getClass().getSimpleName(), this.hashCode());

        // Remove all fragments, then recreate the activity
        _threadUtils.postOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final FragmentManager supportFragmentManager = getSupportFragmentManager();
                        final List<Fragment> fragments = supportFragmentManager.getFragments();

                        if (fragments != null) {
                            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();

                            for (final Fragment fragment : fragments) {
                                if (fragment != null)
                                    transaction.remove(fragment);
                            }
                            transaction.commit();
                        }
                        _fragment = null;
                        _shouldRecreate = true;
                        recreate();
                    }
                }, 1, false);
    }

    /**
     * Recreates the activity only once, and only when a recreation is pending.
     */
    @Override
    public void recreate() {
        // For example, if onConfigurationChanged recreates immediately while a delayed post from
        // onStart is still queued, the first call sets _calledRecreate and the later one does
        // nothing. Without a pending flag, no call recreates at all.
        if (_calledRecreate == false && _shouldRecreate) {
            _calledRecreate = true;
            DpsLog.d(ACTIVITY, "%s@%x - CALLING RECREATE", this.getClass().getSimpleName(), this.hashCode());
            super.recreate();
        }
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // Make the transition view of the current fragment visible before going back
        if (_fragment != null && _fragment.getTransitionView() != null) {
            // The current fragment's transition view is made visible before the pop so the return
            // shared-element transition has a view to animate.
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        _drawerLayout.closeDrawers();

        // In preflight builds, back at the root returns to the project list with the stored
        // project cleared, instead of letting the default back press finish the activity.
        if(MainApplication.isPreflight() &&
                !isPreviewFromPhoneGapServer() &&
                getSupportFragmentManager().getBackStackEntryCount() == 0) {
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        }
        else {
            super.onBackPressed();

            DpsLog.v(ACTIVITY, "CollectionActivity(%x) has _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);
            // After the pop, the fragment restored under "fragment_tag" becomes current, and its
            // context is passed on so the drawer and toggle match it.
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            DpsLog.v(ACTIVITY, "CollectionActivity(%x) update _fragment to %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
         }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is first offered to the navigation controller for in-collection history.
        // Only an unhandled back falls through to the default key handling. Referral metrics are
        // recorded as a BACK gesture either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && _fragment != null) {
            final CollectionContext colContext = _fragment.getCollectionContext();

            if (colContext != null) {
                _referralMetrics.setMetrics(
                        colContext.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);

                if (colContext.getNavigationController() != null && colContext.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intercepted so that only the first activity launch dispatches the populated event;
     * afterwards the event is reported as handled without populating it.
     * @param event The AccessibilityEvent.
     * @return True if AE was successfully dispatched.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        // The first-launch flag is stored through MainApplication, so only the first event across
        // all activity instances is populated. Later events report success without any text being
        // added.
        if (MainApplication.getIsFirstActivityLaunch()) {
          MainApplication.setIsFirstActivityLaunch(false);
          return super.dispatchPopulateAccessibilityEvent(event);
        }
        return true;
    }

    private void refreshCollection() {
        final CollectionElement element  = getCollectionElementInFocus();
        // Only a collection in focus can be refreshed. The update check runs on the background
        // executor, and shells are skipped inside it.
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }

    private CollectionElement getCollectionElementInFocus() {
        // Reads the focus element from the fragment's scroll position, and returns null when the
        // fragment has no context yet. _fragment itself is expected to exist.
        return _fragment.getCollectionContext() != null ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement() : null;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * The argument must not be null, because its collection element is read below. The drawer view
     * gets the context and any pending saved state, which is applied once. A stored navTo is
     * handled now only if the activity is not stopped, otherwise onResume handles it.
     */
    public void setCollectionContext(final CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        DpsLog.v(ACTIVITY, "CollectionActivity@%x setCollectionContext", this.hashCode());
        if (_drawerView != null) {
            _drawerView.setCollectionContext(collectionContext);
            if (_drawerSavedState != null) {
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }
        updateDrawerToggle(collectionContext.getCollectionElement());

        if (_navToUri != null && !isActivityStopped()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    public void navigateTo(final Uri navTo) {
        DpsLog.d(NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", navTo);

        // Handle the navTo now if possible, otherwise keep it until a collection context is available
        if (!isActivityStopped() && _collectionContext != null) {
            _collectionContext.getNavigationController().handleNavToUri(navTo);
        } else {
            _navToUri = navTo;
        }

        // While stopped, a new instance is started with the finish action and NEW_TASK. onCreate
        // in that instance closes it when it is not the task root.
        if (isActivityStopped()) {
            final Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any open paywall dialog is dismissed after every navTo request.
        PaywallDialogFragment.dismissDialog(this);
    }

    /**
     * Convenience form that keeps the current back stack.
     */
    public void navigateTo(final LoadAt loadAt, final View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, boolean clearCollectionBackStack) {
        DpsLog.d(NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, clearCollectionBackStack);

        // Restart the activity in a cleared task so the new content has no back stack
        if (clearCollectionBackStack) {
            final Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
            this.overridePendingTransition(0, 0);
        } else if (_fragment != null && !_fragment.isResumed()) {
            // Navigate once the current fragment has resumed
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(final Void data) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, sharedElement, clearCollectionBackStack);
                        }
                    });
                }
            });
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            final TransitionInflater inflator = TransitionInflater.from(this);

            Transition transitionToCommit = null;

            // From Lollipop on, the move transition animates the shared element. The outgoing
            // fragment fades only after the move's duration: if the move lasts d ms, the fade
            // starts d ms in, and the fragment fades back in when it returns.
            if (_fragment != null && inflator != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {


                // Object transition
                transitionToCommit = inflator.inflateTransition(android.R.transition.move);

                // Fade out the current fragment, starting after the move transition's duration
                final Fade fadeOutfragment = new Fade();
                fadeOutfragment.setStartDelay(transitionToCommit.getDuration());
                _fragment.setExitTransition(fadeOutfragment);

                // Setup the entering fragment
                final Fade enterFragmentTransition = new Fade();
                _fragment.setReenterTransition(enterFragmentTransition);
            }

            DpsLog.v(ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);

            // Create the next fragment
            _fragment = new CollectionFragment();

            if (inflator!= null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (sharedElement != null) {

                    // show the transition view of the image card
                    if (sharedElement instanceof ImageCardView) {
                        ((ImageCardView) sharedElement).showTransitionView();
                    }

                    // Shared element
                    _fragment.setSharedElementEnterTransition(transitionToCommit); // Move transition

                    // Shared element entering return
                    // (as in coming back to this view from the next)
                    final Transition sharedElementReenter = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedElementReenter);

                    sharedElementReenter.addListener(new SimpleTransitionListener(){
                        @Override
                        public void onTransitionEnd(final Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ImageCardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });

                }

                if (transitionToCommit != null) {
                    // On complete hide the transition view of the new fragment
                    transitionToCommit.addListener(new SimpleTransitionListener() {
                        @Override
                        public void onTransitionEnd(final Transition transition) {

                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }
            }

            DpsLog.d(NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);
            // A null LoadAt leaves the fragment with no arguments.
            if (loadAt != null) {
                final Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // A shared element must be an ImageCardView, because it is cast here. Its transition
            // view's name is copied to the new fragment and registered with the transaction so
            // both sides of the transition match.
            if (sharedElement != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                //use the transition view of the image card as the shared element
                final View transitionView =((ImageCardView)sharedElement).getTransitionView();
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Adding to the back stack before replacing means a back press restores the previous
            // fragment under the same tag, which onBackPressed relies on.
            transaction.addToBackStack(null);
            // Replace the fragment
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");

            DpsLog.v(ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", this.hashCode(), _fragment.hashCode());

            // Commit the transaction
            transaction.commit();
        }
    }

    private void navigateToTlcElement(final CollectionElement tlcElement) {
        final CollectionContext collectionContext = _fragment.getCollectionContext();
        // If the shown collection is the drawer collection, the element is reached in place and
        // the controller's history is cleared. Animation follows the top-level collection's
        // horizontal navigation setting.
        if (collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            //already at the current collection - no new history frame
            final NavigationController navController = collectionContext.getNavigationController();
            final boolean animate = ((Collection) ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(tlcElement, animate);
            navController.clearBackStack();
        } else {
            //drawer choice is not our current collection - need new history view
            final CollectionElement rootTCEView = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();
            rootTCEView.setScrollPosition(new CollectionScrollPosition(tlcElement.getContentElement().getName()),
                    new NavigationController.ScrollDescriptor(this, false), false);
            rootTCEView.backgroundPersist();
            final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, rootTCEView.getId(), collectionContext);
            navigateTo(loadAt, null, true);
        }
    }

    //Runnable to Navigate up a level safely
    private class NavToParentRunnable implements Runnable {
        //Reference to current collection element
        private final CollectionElement _currentCollectionElement;

        /**
         * Holds the element shown when navigation up was requested. Each run compares against it
         * to know whether the page has changed yet.
         */
        NavToParentRunnable(final CollectionElement currentCollectionElement) {
            super();
            _currentCollectionElement = currentCollectionElement;
        }

        /**
         * Runs only while the back stack is not empty. After each back press, if the same element
         * is still shown, another run is posted with no delay. Each pop therefore happens in its
         * own UI-thread turn until the view changes or the stack empties.
         */
        @Override
        public void run() {
            //Navigate up the back stack ensuring no overlaps,
            // ie. if the backstack is empty, we don't navigate up
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();
                //Check If we're on the same page after the back action
                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    //Post for running again
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }
    
    //Navigates up one level if it can.
    public void navigateToParent() {
        //posting on the UI thread for thread safety and throttling
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
    }

    /**
     * Toggle the show/hide status of the Action Bar and Action Views.
     * Only active if the HUD is being used.
     */
    public void toggleHud() {
        // If the HUD is Always Hidden or Always Shown, we can't allow the user to toggle it.
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT) {
            // With HudVisibility set to always hidden or always shown, taps and callers cannot
            // toggle the HUD. Only a debug log line records the attempt.
            DpsLog.d(CHROME_CUSTOMIZATION, "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s", _chromeCustomization.getHudVisibility());
        } else if (_hudController != null) {
            _hudController.toggle();
        }
    }

    /**
     * Returns the fragment currently under "fragment_tag", which changes on each navigation and
     * back press.
     */
    public CollectionFragment getFocusCollectionFragment(){
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(final ActionMode mode) {
        // Before Lollipop, listen for scroll position changes so the action mode
        // can be finished when the focused element changes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment !=null ) {

            CollectionContext collectionContext = _fragment.getCollectionContext();

            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
            }

            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        // Keep the HUD shown while the action mode is active
        _hudController.lockShown();

        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(final ActionMode mode) {
        // Removes the same handler that was added when the mode started, again only below
        // Lollipop. _actionMode keeps pointing at the finished mode.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext collectionContext = _fragment.getCollectionContext();

            if (collectionContext != null) {
                collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }

        _hudController.unlock();

        super.onSupportActionModeFinished(mode);
    }

    /**
     * Finishes the active action mode when the focus index of the scroll position changes.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
            // Only changes to "scrollPosition" count. For example, a focus index moving from 2 to
            // 3 finishes the mode, while a change that keeps index 2 leaves it open.
            if ("scrollPosition".equals(change.getPropertyName())) {
                final int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                final int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();

                if (newFocusIndex != oldFocusIndex && _actionMode != null) {
                    _actionMode.finish();
                }

            }
        }
    };

    /**
     * The receiver only acts on broadcasts addressed to this app's package. It reports the chosen
     * component, together with the element in focus when the broadcast arrives, to the share
     * service's analytics.
     */
    private void registerSocialBroadcastReceiver() {
        _socialShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getPackage().equals(MainApplication.getAppContext().getPackageName())) {
                    final ComponentName chosenComponent = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    final CollectionElement collectionElement = getCollectionElementInFocus();
                    _socialShareService.sendAnalytics(chosenComponent, collectionElement);
                }
            }
        };
        // A random id makes the action unique to this instance, so shares started in another
        // instance do not reach this receiver.
        _socialShareReceiverId = UUID.randomUUID().toString();

        // Registered on the application context, so it outlives the activity unless onDestroy
        // unregisters it.
        getApplicationContext().registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    /**
     * Must be paired with registerSocialBroadcastReceiver. onDestroy only calls it when a receiver
     * was created.
     */
    private void unregisterSocialBroadcastReceiver() {
        getApplicationContext().unregisterReceiver(_socialShareReceiver);
    }
}
