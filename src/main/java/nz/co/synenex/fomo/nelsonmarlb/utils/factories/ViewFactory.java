/*
 * Builds the app's views and its collection fragment, mostly by inflating layout resources through
 * the system LayoutInflater and casting the root to the expected view class. One shared instance
 * is used across the dependency graph, and the injection adapter sets its ten service fields after
 * construction. Views that need services, such as the paywall, the pin button and the update pill,
 * get them here through postConstruct calls or chrome registration. Methods that read these fields
 * must therefore only be called on an injected instance. createCollectionFragment either restores
 * a fragment from saved state or adds a new one through a fragment transaction.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.ArticleView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.EntityView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

@Singleton
public class ViewFactory {

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authModel;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    PinManager _pinManager;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    PurchasingService _purchasingService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Left empty because the injector fills the fields only after this constructor returns, so
     * nothing here may use them.
     */
    @Inject
    public ViewFactory() {

    }

    public ScrollView2D createScrollView(Activity activity) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root gives the view no parent and leaves the XML root's layout_
        // attributes unapplied, so the caller must add it with its own layout parameters. The cast
        // throws ClassCastException if the layout root is not a ScrollView2D.
        return (ScrollView2D)li.inflate(R.layout.view_scrollview2d, null);
    }

    public void inflateVideoOverlayView(Context context, ViewGroup rootView) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing rootView as the root attaches the overlay's contents to it at once, so the
        // return value, which is rootView itself, is not needed.
        li.inflate(R.layout.video_overlay, rootView);
    }

    public void inflateVideoControls(Context context, ViewGroup rootView) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.video_controls, rootView);
    }

    public ViewGroup createFullscreenVideoView(Activity activity) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ViewGroup)li.inflate(R.layout.activity_fullscreen_video, null);
    }

    public ArticleView createArticleView(Activity activity) {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view_browse_view_container layout's root must be an EntityView, or this cast fails
        // at run time.
        return (EntityView)li.inflate(R.layout.view_browse_view_container, null);
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup rootView) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, rootView only supplies layout parameters and the view is not
        // added to it; the caller must add it.
        SplashScreenView view = (SplashScreenView)li.inflate(R.layout.view_splash_screen, rootView, false);
        view.postConstruct();

        return view;
    }

    public PaywallView createPaywallView(Activity activity, ViewGroup rootView, Collection collection, ContentElement contentElement) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView view = (PaywallView)li.inflate(R.layout.view_paywall, rootView, false);
        // Hands the paywall the given collection and content element plus eight of the injected
        // services; _pinManager and _collectionEvents are not passed.
        view.postConstruct(collection,
                        contentElement,
                        _entitlementService,
                        _authModel,
                        _threadUtils,
                        _executor,
                        _settingsService,
                        _purchasingService,
                        _deviceUtils,
                        _chromeCustomization);

        return view;
    }

    public UpdatePill createUpdatePill(Activity activity, ViewGroup rootView) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill view = (UpdatePill)li.inflate(R.layout.view_update_pill, rootView, false);

        // Registers the pill under UPDATE_PILL_STYLE so chrome customization can style it.
        _chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, view);

        return view;
    }

    public PinView createPinView(Activity activity, ViewGroup rootView) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView view = (PinView)li.inflate(R.layout.view_pin_button, rootView, false);

        // The pin button takes the navigation bar's style descriptor rather than a pin-specific
        // one.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        view.postConstruct(_pinManager, _threadUtils, _collectionEvents, ccsd);

        return view;
    }

    public ImageCardView createImageCardView(ViewGroup container) {
        // Uses the container's own context because no activity is passed; attachToRoot false
        // leaves adding the card to the caller.
        LayoutInflater li = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ImageCardView)li.inflate(R.layout.image_card_view, container, false);
    }

    public HtmlCardView createHtmlCardView(BrowseView browseView) {
        return new HtmlCardView(browseView);
    }

    public View createSpinningWheelCardView(ViewGroup container) {
        // Returned as a plain View because the layout root is never cast to a specific type.
        return LayoutInflater.from(container.getContext()).inflate(R.layout.spinning_wheel, container, false);
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (CollectionView)li.inflate(R.layout.fragment_collection, null);
    }

    public CollectionDrawerLayout createCollectionDrawerLayout(Activity activity) {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout layout = (CollectionDrawerLayout)li.inflate(R.layout.activity_collection, null);
        // Gives the drawer layout its activity right after inflation, before the caller uses it.
        layout.setActivity(activity);
        return layout;
    }

    /**
     * Reuses the fragment stored in the bundle when the activity is recreated, so a second copy is
     * not added. Example: on first launch savedInstanceState is null and a new fragment is added;
     * after recreation the stored entry, if present, is returned instead.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String FRAGMENT_TAG) {
        CollectionFragment frag;

        if (savedInstanceState == null) {
            frag = addFragment(activity, FRAGMENT_TAG);

        } else {
            //Recover the previous instance of the collection fragment now
            //that we know the savedInstanceState isn't null.
            final FragmentManager fm = activity.getSupportFragmentManager();
            // getFragment reads an entry stored earlier with putFragment under the same key and
            // returns null when the bundle has no such entry.
            frag = (CollectionFragment)fm.getFragment(savedInstanceState, FRAGMENT_TAG);
            if (frag == null) {
                //If its still null that's okay just add it normally
                frag = addFragment(activity, FRAGMENT_TAG);
            }
        }

        return frag;
    }

    /**
     * Adds a new fragment into the view with id collection_container, which must exist in the
     * activity's current layout. commit only schedules the transaction, so the fragment is not yet
     * attached when returned, and committing after the activity has saved its state throws
     * IllegalStateException.
     */
    private CollectionFragment addFragment(FragmentActivity activity, String FRAGMENT_TAG) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CollectionFragment frag = new CollectionFragment();
        ft.add(R.id.collection_container, frag, FRAGMENT_TAG);
        ft.commit();

        return frag;
    }
}
