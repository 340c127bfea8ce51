/*
 * Drives the collection screen's top bar and status bar from whichever element has the focus.
 * setCollectionDrawerLayout and setActionBarMenu hand over the views it changes, and until they
 * run the code that touches those views skips them. Each focus change runs on the UI thread: it
 * retitles the bar, sets which actions show, points the pin button at a pinnable collection and,
 * when the focus passes between an article and anything else, calls resetState. show, hide,
 * toggle, the lock methods and resetState all end in setShown, which keeps _isVisible, the status
 * bar flags and the app bar's slide in step.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.search.DpsSearchView;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * The heads-up display of a CollectionActivity: the app bar with the title, the share, refresh and
 * search actions and the pin button of a pinnable collection, and the status bar. It follows the
 * focused element (title and which actions apply) and slides in and out. With the chrome's default
 * HUD visibility it stays shown over browse pages and, over articles, starts hidden and toggles on
 * a tap; the other visibilities fix it on or off. While locked (drawer open, action mode) it stays
 * shown.
 */
public class HudViewController {

    /**
     * Length of the app bar's slide in or out, in milliseconds.
     */
    private static final long ANIMATION_DURATION_MS = 200;

    private final CollectionActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final ChromeCustomization _chromeCustomization;
    private final ViewFactory _viewFactory;
    private final FontUtils _fontUtils;

    /**
     * Views of the activity's layout: null until setCollectionDrawerLayout and setActionBarMenu
     * run, and null again after onDestroy.
     */
    private CollectionDrawerLayout _drawerLayout = null;
    private View _appBarLayout = null;
    private Toolbar _toolbar = null;
    private Menu _menu = null;
    private MenuItem _searchItem = null;
    private PinView _pinView = null;

    /**
     * The focused element and its content, written by the UI-thread runnable in setFocusContent.
     * _focusContent decides the title, the actions, the pin button and whether the default
     * visibility shows the HUD.
     */
    private CollectionElement _focusElement = null;
    private ContentElement _focusContent = null;

    /**
     * _isVisible is the state last passed to setShown, and it starts as shown. _isLocked is set by
     * lockShown and cleared only by unlock; while it is set, hide refuses and resetState shows.
     */
    private boolean _isVisible = true;
    private boolean _isLocked = false;

    // A focused collection may get its fields after it takes the focus, as a search's results do.
    private final Signal.Handler<List<PropertyChange<Collection>>> _focusCollectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            // The focus is read on the UI thread, after any focus change posted before.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passing the current focus again re-reads the collection's title and actions.
                    // The kind stays the same, so resetState is not called, and the handler is
                    // removed and added back on the same collection.
                    setFocusContent(_focusElement, _focusContent);
                }
            });
        }
    };

    /**
     * Only stores the collaborators. No view exists yet; the views arrive through
     * setCollectionDrawerLayout and setActionBarMenu.
     */
    public HudViewController(CollectionActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
                             AuthenticationModel authenticationModel, ViewFactory viewFactory, PreferencesService preferencesService,
                             DeviceUtils deviceUtils, SearchEvents searchEvents, FontUtils fontUtils,
                             ChromeCustomization chromeCustomization) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _chromeCustomization = chromeCustomization;
        _viewFactory = viewFactory;
        _fontUtils = fontUtils;
    }

    /**
     * Takes the app bar and toolbar of the activity's layout and styles them.
     */
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        // Either view may be missing from the layout, so the toolbar is checked for null below and
        // setShown checks the app bar.
        _appBarLayout = drawerLayout.findViewById(R.id.app_bar_layout);
        _toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);

        // The pin button of a browse page's collection sits at the end of the bar.
        if (_toolbar != null) {
            // The button starts hidden; setFocusContent shows it only while the focus is a
            // pinnable filtered collection.
            _pinView = _viewFactory.createPinView(_activity, _toolbar);
            _pinView.setVisibility(View.GONE);
            _toolbar.addView(_pinView, new Toolbar.LayoutParams(Gravity.END));
        }

        ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // Each part of the style is applied only when it is set, so an unset colour keeps the
        // theme's.
        if (style != null && _toolbar != null) {
            if (style.backgroundColor != null) {
                _toolbar.setBackgroundColor(style.backgroundColor);
            }
            if (style.fontColor != null) {
                _toolbar.setTitleTextColor(style.fontColor);
            }
            // The toolbar made its title view when the action bar showed the window title, and the
            // later titles reuse it.
            for (int i = 0; style.fontFace != null && i < _toolbar.getChildCount(); i++) {
                View child = _toolbar.getChildAt(i);
                // Only a TextView whose text equals the toolbar's current title gets the font, so
                // a title set later in another view would not be restyled here.
                if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), _toolbar.getTitle())) {
                    ((TextView) child).setTypeface(_fontUtils.getFontFace(style.fontFace));
                }
            }
        }
        // Applies the visibility setting at once, without animation, now that the app bar is
        // known.
        resetState();
    }

    /**
     * Takes the options menu: the search action gets its search view, and the actions are matched
     * to the focused element.
     */
    public void setActionBarMenu(Menu menu) {
        _menu = menu;
        // The menu may lack the search item. Then no search view is made, and the listener and
        // updateMenuItems skip search.
        _searchItem = menu.findItem(R.id.search_button);
        if (_searchItem != null) {
            final DpsSearchView searchView = new DpsSearchView(_activity);
            final SearchManager searchManager = (SearchManager) _activity.getSystemService(Context.SEARCH_SERVICE);
            // The service and the activity's searchable configuration may both be absent;
            // searchableInfo then stays null and the submit listener sends the search intent
            // itself.
            final SearchableInfo searchableInfo = searchManager != null ? searchManager.getSearchableInfo(_activity.getComponentName()) : null;
            if (searchableInfo != null) {
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The search is credited to the focused element as a search gesture before the
                    // query is handled.
                    if (_focusElement != null) {
                        _referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);
                    }
                    boolean handled = _activity.onQueryTextSubmit(query);
                    // Without a searchable configuration the search view sends nothing, so the
                    // search intent is sent to the activity here.
                    if (!handled && searchableInfo == null) {
                        // With FLAG_ACTIVITY_SINGLE_TOP, a CollectionActivity already on top
                        // receives the search through onNewIntent instead of a new instance being
                        // stacked.
                        Intent intent = new Intent(_activity, CollectionActivity.class);
                        intent.setAction(Intent.ACTION_SEARCH);
                        intent.putExtra(SearchManager.QUERY, query);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        _activity.startActivity(intent);
                        handled = true;
                    }
                    // The search field closes after every submit, whether or not the query was
                    // handled.
                    _searchItem.collapseActionView();
                    return handled;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing goes to the activity, and its return value tells whether it consumed
                    // the change.
                    return _activity.onQueryTextChange(newText);
                }
            });
            _searchItem.setActionView(searchView);
        }
        // A focus set before the menu existed found no menu to update, so the actions are matched
        // to it now.
        updateMenuItems();
    }

    /**
     * The focused element changed: the title and actions follow it, and the HUD takes the state
     * that suits its kind.
     */
    public void setFocusContent(final CollectionElement collectionElement, final ContentElement contentElement) {
        // The whole update runs on the UI thread, where the focus fields are read and written.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // kindChanged is true on the first focus and whenever the focus moves between an
                // article and a non-article, for example from a collection page to an article.
                // Moving from one collection to another, or from one article to the next, keeps
                // the HUD as it is.
                boolean kindChanged = _focusContent == null || (_focusContent instanceof Article) != (contentElement instanceof Article);
                // The changed-signal handler follows the focus. It is removed from the old
                // collection before it is added to the new one, so only the focused collection can
                // retitle the bar.
                if (_focusContent instanceof Collection) {
                    ((Collection) _focusContent).getChangedSignal().remove(_focusCollectionChangedHandler);
                }
                if (contentElement instanceof Collection) {
                    ((Collection) contentElement).getChangedSignal().add(_focusCollectionChangedHandler);
                }
                _focusElement = collectionElement;
                _focusContent = contentElement;
                DpsLog.d(DpsLogCategory.HUD, "setFocusContent %s", contentElement != null ? contentElement.getName() : null);

                // The title goes through the support action bar when one is set, and straight to
                // the toolbar otherwise.
                if (_activity.getSupportActionBar() != null) {
                    _activity.getSupportActionBar().setTitle(getTitle(collectionElement, contentElement));
                } else if (_toolbar != null) {
                    _toolbar.setTitle(getTitle(collectionElement, contentElement));
                }
                updateMenuItems();
                if (_pinView != null) {
                    // A focus that is not a filtered collection, or is one that cannot be pinned,
                    // gives the pin button a null collection and hides it.
                    boolean pinnable = contentElement instanceof FilteredCollection && ((FilteredCollection) contentElement).isPinnable();
                    _pinView.setCollection(collectionElement, pinnable ? (FilteredCollection) contentElement : null);
                    _pinView.setVisibility(pinnable ? View.VISIBLE : View.GONE);
                }
                // kindChanged was computed before the fields were overwritten. Because only a
                // change of kind resets visibility, a HUD hidden by a tap stays hidden while the
                // reader pages between articles.
                if (kindChanged) {
                    resetState();
                }
            }
        });
    }

    /**
     * Articles are titled by their collection, collections by themselves; an untitled collection
     * leaves the article's own title. A search with no results stays untitled: its query titles it.
     */
    private String getTitle(CollectionElement collectionElement, ContentElement contentElement) {
        // Example: an article whose collection has the short title News is titled News. If that
        // collection has no titles, the article's own short title or title is used. The result is
        // never null; at worst it is an empty string.
        String title = null;
        if (contentElement instanceof Article && collectionElement != null && collectionElement.getCollection() != null) {
            title = titleOf(collectionElement.getCollection());
        }
        if (title == null || title.isEmpty()) {
            title = titleOf(contentElement);
        }
        if ((title == null || title.isEmpty()) && contentElement instanceof Collection && ((Collection) contentElement).isSearch()) {
            title = ((Collection) contentElement).getSearchKeyword();
        }
        return title != null ? title : "";
    }

    /**
     * Prefers a non-empty short title and otherwise falls back to the full title, which may itself
     * be null or empty.
     */
    private static String titleOf(ContentElement content) {
        if (content == null) {
            return null;
        }
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            return content.getShortTitle();
        }
        return content.getTitle();
    }

    /**
     * Without a menu this returns early; setActionBarMenu calls it again once the menu exists.
     */
    private void updateMenuItems() {
        if (_menu == null) {
            return;
        }
        // With no current publication, the share and search actions are hidden.
        Publication publication = MainApplication.getPublication() != null ? (Publication) MainApplication.getPublication().getCurrent() : null;

        MenuItem share = _menu.findItem(R.id.social_share_button);
        if (share != null) {
            share.setVisible(_focusContent instanceof Article && publication != null && publication.isSocialSharingEnabled());
        }
        MenuItem refresh = _menu.findItem(R.id.refresh_button);
        if (refresh != null) {
            // Refresh shows on collections other than search results; an article or an empty focus
            // hides it.
            refresh.setVisible(_focusContent instanceof Collection && !((Collection) _focusContent).isSearch());
        }
        if (_searchItem != null) {
            _searchItem.setVisible(publication != null && publication.isSearchEnabled());
        }
    }

    /**
     * Whether the HUD shows and a tap may hide it. Over browse pages, while locked and when the
     * chrome fixes it on, it stays shown and taps go to the content.
     */
    public boolean isVisible() {
        // Example: over an article with the default setting and no lock, this returns _isVisible.
        // Over a collection it returns false even while the HUD is shown.
        return _isVisible && !isPinnedShown();
    }

    /**
     * True when a hide must be refused: while locked, when the chrome sets ALWAYS_ON, or under the
     * default setting when the focus is not an article, including an empty focus.
     */
    private boolean isPinnedShown() {
        ChromeCustomization.HudVisibility visibility = _chromeCustomization.getHudVisibility();
        return _isLocked || visibility == ChromeCustomization.HudVisibility.ALWAYS_ON
                || (visibility == ChromeCustomization.HudVisibility.DEFAULT && !(_focusContent instanceof Article));
    }

    /**
     * Goes by _isVisible rather than isVisible(), so toggling a HUD that is pinned shown calls
     * hide, which then does nothing.
     */
    public void toggle() {
        if (_isVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Under ALWAYS_OFF, show never slides the HUD in; lockShown can still force it.
     */
    public void show() {
        if (_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            setShown(true, true);
        }
    }

    public void hide() {
        if (!isPinnedShown()) {
            setShown(false, true);
        }
    }

    /**
     * Shows the HUD and keeps it shown until unlock().
     */
    public void lockShown() {
        // The visibility setting is not read here, so the HUD slides in even under ALWAYS_OFF.
        _isLocked = true;
        setShown(true, true);
    }

    public void unlock() {
        // Clearing the lock moves nothing; the HUD stays shown until hide, toggle or resetState
        // changes it.
        _isLocked = false;
    }

    /**
     * Puts the HUD in the state its visibility setting and the focused element call for.
     */
    public void resetState() {
        // Never animates. It sets the end state directly, as when the layout first arrives or when
        // the focus changes kind.
        if (_isLocked) {
            setShown(true, false);
            return;
        }
        switch (_chromeCustomization.getHudVisibility()) {
            case ALWAYS_ON:
                setShown(true, false);
                break;
            case ALWAYS_OFF:
            // STATUS_BAR_ONLY hides the app bar as well; setShown then leaves the status bar
            // visible.
            case STATUS_BAR_ONLY:
                setShown(false, false);
                break;
            default:
                // With the default setting the HUD shows over browse pages and hides over
                // articles, so an article opens full screen.
                setShown(!(_focusContent instanceof Article), false);
                break;
        }
    }

    private void setShown(final boolean shown, boolean animate) {
        // The state is recorded first, so the end action of a slide that is already running sees
        // the newest state.
        _isVisible = shown;
        DpsLog.v(DpsLogCategory.HUD, "HUD %s", shown ? "shown" : "hidden");

        // An open search field is collapsed whenever the bar hides.
        if (!shown && _searchItem != null && _searchItem.isActionViewExpanded()) {
            _searchItem.collapseActionView();
        }

        // The status bar hides with the HUD unless only the status bar is to show.
        View decorView = _activity.getWindow().getDecorView();
        boolean hideStatusBar = !shown && _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY;
        // The flags are replaced, not combined, so each call leaves exactly one of these two flags
        // set on the decor view.
        decorView.setSystemUiVisibility(hideStatusBar ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);

        if (_appBarLayout == null) {
            return;
        }
        // Cancels any running slide so the new one starts from the current position. A cancelled
        // animator does not run its end action.
        _appBarLayout.animate().cancel();
        // Hidden means moved up by the bar's height: a bar 168 pixels tall goes to -168. Before
        // layout the height is 0, so the offset is 0.
        final float targetY = shown ? 0f : -_appBarLayout.getHeight();
        if (shown) {
            // The bar is made visible before the slide so that it can be seen coming in.
            _appBarLayout.setVisibility(View.VISIBLE);
        }
        // An unmeasured bar has height 0, so it is placed at once instead of being animated to a
        // zero offset.
        if (animate && _appBarLayout.getHeight() > 0) {
            ViewPropertyAnimator animator = _appBarLayout.animate().translationY(targetY).setDuration(ANIMATION_DURATION_MS);
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The bar becomes invisible only if no later call has shown it again by the
                    // time the slide ends.
                    if (!_isVisible && _appBarLayout != null) {
                        _appBarLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
            animator.start();
        } else {
            _appBarLayout.setTranslationY(targetY);
            if (!shown) {
                _appBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unhooks the collection handler so the focused collection no longer calls back, stops any
     * slide, detaches the pin button from its collection and drops every view reference.
     */
    public void onDestroy() {
        if (_focusContent instanceof Collection) {
            ((Collection) _focusContent).getChangedSignal().remove(_focusCollectionChangedHandler);
        }
        _focusContent = null;
        _focusElement = null;
        if (_appBarLayout != null) {
            _appBarLayout.animate().cancel();
        }
        if (_pinView != null) {
            _pinView.setCollection(null, null);
        }
        _pinView = null;
        _menu = null;
        _searchItem = null;
        _appBarLayout = null;
        _toolbar = null;
        _drawerLayout = null;
    }
}
