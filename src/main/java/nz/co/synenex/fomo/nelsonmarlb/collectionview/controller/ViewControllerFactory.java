/*
 * Builds the controllers, context and helper managers used by the collection view, giving each one
 * only those shared services, injected into this object, that it needs. Field injection fills the
 * twenty fields after the no-argument constructor runs, so the create methods that use those
 * fields must be called only after injection. createEntityViewController and
 * createArticleContentViewController choose a concrete class from the runtime type or properties
 * of the content, while every other method wraps a single constructor call.
 * createCollectionContext passes this factory itself into the new context.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.MeteringDwellManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.CollectionDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

@Singleton
public class ViewControllerFactory
{
    /**
     * The fields are package-private so the injection adapter in this package can assign them
     * directly. None of them is final, because they are set after construction.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject SearchEvents _searchEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;
    @Inject ViewFactory _viewFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ReferralMetrics _referralMetrics;
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreferencesService _preferencesService;
    @Inject PurgeManager _purgeManager;
    @Inject PinManager _pinManager;
    @Inject FontUtils _fontUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * The body is empty because every dependency is set by field injection after this returns, so
     * no field can be used here.
     */
    @Inject
    public ViewControllerFactory()
    {

    }

    /**
     * Picks the controller class from the runtime type of the element's content: an Article gives
     * an ArticleViewController, a Collection gives a BrowseViewController, and any other type is
     * rejected. zPriority, priorityWithinScreen and atMaxDownloads pass through to both
     * controllers, while inAView reaches only the article controller.
     */
    public AbstractEntityViewController createEntityViewController(final CollectionContext collectionContext, final CollectionElement colEle,
                                                                   final int zPriority, final int priorityWithinScreen, final boolean inAView, final boolean atMaxDownloads)
    {
        final ContentElement<?> contentElement = colEle.getContentElement();

        AbstractEntityViewController entityViewContrller;

        // Only this branch passes the cast content itself to the controller, along with the
        // article view utilities.
        if (contentElement instanceof Article)
        {
            entityViewContrller = new ArticleViewController(collectionContext, colEle, (Article) contentElement, zPriority, priorityWithinScreen,
                    inAView, atMaxDownloads,
                    _viewFactory,
                    _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        }
        else if (contentElement instanceof Collection)
        {
            // Browse controllers get a much wider set of services, including analytics, purging,
            // authentication, search, pinning and chrome customization, but not the article view
            // utilities.
            entityViewContrller = new BrowseViewController(collectionContext, colEle, zPriority, priorityWithinScreen,
                    atMaxDownloads, _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils,
                    _collectionEvents, _articleEvents, _bannerEvents, _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager,
                    _chromeCustomization);
        }
        else
        {
            // Any other content type ends here. A null content element also falls into this
            // branch, and the getClass() call on it then throws NullPointerException instead of
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
        }

        return entityViewContrller;
    }

    /**
     * Chooses how an article's content is rendered, based on the dynamic content held by the
     * context. windowPriority passes to every variant, while inAView reaches only the fixed-layout
     * one.
     */
    public AbstractArticleContentViewController createArticleContentViewController(final CollectionContext collectionContext,
                                                                                   final DynamicContentContext dynamicContentContext, final int windowPriority, final boolean inAView)
    {
        final DynamicContent dynamicContent = dynamicContentContext.getDynamicContent();

        final AbstractArticleContentViewController articleContentController;

        // This test comes first, so content that the utilities report as HTML always gets the HTML
        // controller, even when it is also an Article flagged fit-to-screen.
        if (_articleViewUtils.isHtmlArticle(dynamicContent))
        {
            articleContentController = new HtmlArticleContentViewController(collectionContext, dynamicContentContext,
                    windowPriority,
                    _signalFactory, _collectionEvents, _articleEvents);
        }
        else if ((dynamicContent instanceof Article) && ((Article) dynamicContent).isFitToScreen())
        {
            // Reached only by non-HTML content that is an Article flagged fit-to-screen.
            articleContentController = new FixedLayoutArticleContentViewController(collectionContext, dynamicContentContext,
                    windowPriority, inAView,
                    _signalFactory, _collectionEvents, _articleEvents);
        }
        else
        {
            // The fallback for everything else: a non-HTML Article not flagged fit-to-screen, or
            // non-HTML dynamic content that is not an Article at all.
            articleContentController = new PdfFitWidthArticleContentViewController(collectionContext, dynamicContentContext,
                    windowPriority,
                    _signalFactory, _collectionEvents, _articleEvents);
        }

        return articleContentController;
    }

    /**
     * Uses none of the injected services; every collaborator, including the HUD controller, comes
     * from the caller.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity, HudViewController hudViewController,
                                                                   CollectionFragment collectionFragment, CollectionView collectionView, LoadAt loadAt)
    {
        return new CollectionViewController(collectionActivity, hudViewController, collectionFragment, collectionView, loadAt);
    }

    /**
     * Supplies twelve of the injected services to the HUD controller, and the activity is the only
     * argument that comes from the caller.
     */
    public HudViewController createHudViewController(CollectionActivity collectionActivity)
    {
        return new HudViewController(collectionActivity, _threadUtils, _referralMetrics, _executor, _networkUtils, _entitlementService,
                _authenticationModel, _viewFactory, _preferencesService, _deviceUtils, _searchEvents, _fontUtils,
                _chromeCustomization);
    }

    public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                     HudViewController hudViewController,
                                                     CollectionElement topLevelColEle, UnversionedReference<Publication> publication,
                                                     CollectionElement drawerColEle,
                                                     CollectionFragment collectionFragment, ApplicationDownloadManager applicationDownloadManager,
                                                     boolean startDirectlyInBrowseMode)
    {
        // Passes the caller's arguments through in order, with this factory inserted just before
        // the browse-mode flag.
        return new CollectionContext(
                collectionActivity, hudViewController, topLevelColEle, publication,
                drawerColEle, collectionFragment, applicationDownloadManager, this,
                startDirectlyInBrowseMode);
    }

    /**
     * Only the background executor is injected here; the fragment comes from the caller.
     */
    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment)
    {
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(final Collection collection, final CollectionScrollPositionManager spm)
    {
        // The second constructor argument is always true here, and the shared signal factory is
        // added to the caller's collection and scroll position manager.
        return new CollectionDownloadManager(collection, true, spm, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(final CollectionContext context, CollectionScrollPositionManager scrollPositionManager)
    {
        // A plain pass-through that uses no injected service.
        return new MeteringDwellManager(context, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(final CollectionElement drawerElement,
                                                                                 final Collection topLevelCollection,
                                                                                 final CollectionScrollPositionManager.ScrollPositionManagerMode mode, final boolean startDirectlyInBrowseMode)
    {
        // Adds the shared signal factory to the caller's arguments and passes the browse-mode flag
        // along unchanged.
        return new CollectionScrollPositionManager(drawerElement, topLevelCollection, mode, _signalFactory, startDirectlyInBrowseMode);
    }
}
