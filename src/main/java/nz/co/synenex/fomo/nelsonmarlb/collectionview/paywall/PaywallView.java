package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Offer;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Covers locked content with its title, author, the offers for it and, when the project has
 * sign-in, a sign in link. Built by ViewFactory, which hands it its services in postConstruct.
 */
public class PaywallView extends LinearLayout implements HasOnGestureListener {

    /**
     * These services and the views below are set in postConstruct, which must run before any other
     * method.
     */
    private EntitlementService  _entitlementService = null;
    private AuthenticationModel _authModel = null;
    private ThreadUtils         _threadUtils = null;
    private BackgroundExecutor  _executor = null;
    private PurchasingService   _purchasingService = null;
    private ChromeCustomization _chromeCustomization = null;

    private ContentElement<?> _contentElement = null;
    /**
     * Fixed in postConstruct and handed to each offers adapter.
     */
    private boolean           _customGesturesEnabled = false;

    private ChromeTextView     _titleView = null;
    private ChromeTextView     _authorView = null;
    private ChromeTextView     _signInView = null;
    private OffersRecyclerView _offersView = null;
    private OffersAdapter      _offersAdapter = null;

    /**
     * Claims the touches on the paywall, so the content beneath gets none; a tap on the sign in
     * link is passed to its click listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener =
            new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Accepting every down puts this listener into every gesture that starts on
                    // the paywall.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Rect bounds = new Rect();
                    // Only a tap inside the visible part of a visible sign in link counts. Any
                    // other tap returns false and goes on to the outer listeners.
                    if (_signInView.getVisibility() == View.VISIBLE && _signInView.getGlobalVisibleRect(bounds) &&
                            bounds.contains((int) e.getRawX(), (int) e.getRawY())) {
                        // Hands the tap to the click listener set in postConstruct.
                        return _signInView.performClick();
                    }
                    return false;
                }
            };

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The collection is not kept: the offers shown are those of the content element.
     */
    public void postConstruct(Collection collection,
                              ContentElement contentElement,
                              EntitlementService entitlementService,
                              AuthenticationModel authModel,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService,
                              PurchasingService purchasingService,
                              DeviceUtils deviceUtils,
                              ChromeCustomization chromeCustomization) {
        _entitlementService = entitlementService;
        _authModel = authModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _purchasingService = purchasingService;
        _chromeCustomization = chromeCustomization;

        // Inflated into a parent's layout it sits in the collection view, whose gesture listeners
        // get the touches; inflated alone it is a dialog's content and takes plain touches.
        _customGesturesEnabled = getLayoutParams() != null;

        _titleView = (ChromeTextView) findViewById(R.id.paywall_title);
        _authorView = (ChromeTextView) findViewById(R.id.paywall_author);
        _signInView = (ChromeTextView) findViewById(R.id.paywall_sign_in);
        _offersView = (OffersRecyclerView) findViewById(R.id.paywall_offers);

        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, _titleView, _authorView, _signInView);
        _chromeCustomization.registerGenericView(ChromeViewType.PAYWALL_STYLE, this);

        _signInView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignIn();
            }
        });

        // Comes last because it uses the services, the offers view and _customGesturesEnabled set
        // above. A null element leaves the offers view without an adapter.
        setContentElement(contentElement);
    }

    public void setTitle(String title) {
        _titleView.setText(title);
        _titleView.setVisibility(Strings.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setAuthor(String author) {
        _authorView.setText(author);
        _authorView.setVisibility(Strings.isNullOrEmpty(author) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the offers known for the element and refreshes them in the background.
     */
    public void setContentElement(ContentElement contentElement) {
        // For the same element, the current adapter and its refresh stand.
        if (contentElement == null || contentElement == _contentElement) {
            return;
        }
        _contentElement = contentElement;
        // A new adapter for each element, so no offers of the last element carry over.
        _offersAdapter = new OffersAdapter(contentElement, _customGesturesEnabled, _entitlementService, _executor,
                _chromeCustomization, _purchasingService);
        _offersView.setAdapter(_offersAdapter);
        refreshOffers(contentElement);
    }

    /**
     * The sign in link shows only while the project has sign-in and the user is signed out.
     */
    public void updateAuthenticationState() {
        // postConstruct does not call this; until it is called, the link keeps its layout
        // visibility.
        boolean showSignIn = _authModel.hasAuthentication() && !_authModel.isSignedIn();
        _signInView.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades the paywall out, then hides it.
     */
    public void hidePaywall() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        // Half a second.
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anAnimation) {
            }

            @Override
            public void onAnimationEnd(Animation anAnimation) {
                // Without fillAfter the view would jump back to full opacity at the end; going
                // GONE hides it instead.
                setVisibility(View.GONE);
                clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation anAnimation) {
            }
        });
        startAnimation(animation);
    }

    /**
     * Public so the view controller can keep the paywall's state with its own.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private void showSignIn() {
        Activity activity = MainApplication.getCurrentActivity();
        if (_authModel.isAuthenticationUsingWebView()) {
            WebViewAuthenticationFragment.showAuthenticationDialog(activity);
        } else {
            NativeAuthenticationFragment.showAuthenticationDialog(activity);
        }
    }

    /**
     * Runs the element's offer refresh in the background and shows the offers once it ends; the
     * list is left alone if the paywall moved on to another element meanwhile.
     */
    private void refreshOffers(final ContentElement<?> element) {
        // Runs on a background thread because waitForCompletion blocks until the refresh ends.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    element.refreshOffers().waitForCompletion();
                } catch (Exception e) {
                    // A failed refresh is logged, and the offers already known are shown.
                    DpsLog.e(DpsLogCategory.OFFERS, e, "Failed to refresh offers for %s", element.getName());
                }

                // Read after the refresh, whether it failed or not.
                final List<Offer> offers = _entitlementService.getExistingOffers(element);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // _contentElement and _offersAdapter are set together, so a match means
                        // the adapter belongs to this element.
                        if (_contentElement == element) {
                            _offersAdapter.setOffers(offers);
                        }
                    }
                });
            }
        });
    }
}
