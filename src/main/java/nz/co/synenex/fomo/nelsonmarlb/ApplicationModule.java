/*
 * Configures the Dagger 1 object graph for the whole application. The annotation names every class
 * the graph may build or inject, and every class whose static fields it fills. The provider
 * methods supply the services those classes request. The first group of providers hands out the
 * MainApplication passed to the constructor, plus its graph and Resources. The remaining
 * @Singleton providers each build one shared instance per graph on first request: the ORMLite
 * database helper, a scheduled thread pool, an OkHttp client, a Jackson JsonFactory, the
 * connectivity service, and a store-specific purchasing service. The database helper is the one
 * object here that is both created outside Dagger and then injected from the same graph, so its
 * provider depends on the graph already existing.
 */
package nz.co.synenex.fomo.nelsonmarlb;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.VideoOverlayTracker;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonParser;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthProgressDialogFactory;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandler;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandlerFactory;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;
import nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardWebView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.BrowseViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.FixedLayoutArticleContentViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.HtmlArticleContentViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.PdfFitWidthArticleContentViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerItemHolder;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.MeteringDwellManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallDialogFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinCollectionDialogFragment;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.InvalidateLifecycleButton;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressBar;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressWheel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.AssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.CrossfadeView;
import nz.co.synenex.fomo.nelsonmarlb.content.HtmlAssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.content.PdfAssetView;
import nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.AnimatorSetFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.BackgroundAudioService;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ButtonOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.CrossfadeOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoControls;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenCustomVideoControls;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenVideoActivity;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImageOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImagePanOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImageSequenceOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.MultiStateOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.ScrollableFrameOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.SlideshowAnimator;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.VideoOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.BindingsFactory;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadRunnable;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadRunnableFactory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementParser;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.application.CQMApplication;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.context.CQMContext;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.entitlement.CQMEntitlement;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.user.CQMUser;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsContentElementFetcher;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsOkHttpFetcher;
import nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapPool;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.AcknowledgementActivity;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsFragment;
import nz.co.synenex.fomo.nelsonmarlb.library.settings.StorageSelectorFragment;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Marketplace;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.PersistenceUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.PurchaseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshEntitlementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.SignInOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.SignOutOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionElementsDownloadOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionShellInPlaceUpdateOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.CollectionDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateAndDownloadOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.RefreshProductIdsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SetSharedResourcesOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonParseOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.ClearPinFlagsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionArticlesOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionBrowsePageOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionDynamicBannersOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionPagedChunksOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinInProgressOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedWithErrorOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.prefetch.PrefetchCardOperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.CollectionPurgeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.DynamicContentPurgeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.SharedResourcePurgeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.UpdateAccessedTimeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.CollectionRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.LayoutRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.SearchRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionSharedResourceUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionVisibilityCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.PublicationUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.SharedResourceUpdateCheckOperation;
import nz.co.synenex.fomo.nelsonmarlb.pdf.MuPdfLibrary;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.SdcardBrowserFragment;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.TestDpsDownloadTaskFragment;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.TestService;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.TestSettingsFragment;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProfileActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsAdapter;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsFragment;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingUtils;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.GooglePurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.push.DpsGcmListenerService;
import nz.co.synenex.fomo.nelsonmarlb.push.PushService;
import nz.co.synenex.fomo.nelsonmarlb.push.RegistrationIntentService;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingArrayList;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap;
import nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService;
import nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService;
import nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.ArticlesJsonParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DownloadAndParseArticlesJsonOperation;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.LoggingInterceptor;
import nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NotificationHelper;
import nz.co.synenex.fomo.nelsonmarlb.utils.PdfUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocation;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocationFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsPluginJSInterceptor;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebView;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebViewClient;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewJavascriptInterface;
import nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserClient;
import nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment;
import nz.co.synenex.fomo.nelsonmarlb.webview.JavascriptEventToViewerGesture;
import nz.co.synenex.fomo.nelsonmarlb.webview.JupiterHtmlContract;

import okhttp3.OkHttpClient;

@Module(
        injects = {
                AcknowledgementActivity.class,
                ActivityLifecycleService.class,
                AlertUtils.class,
                AmasParser.class,
                AnalyticsAppEvents.class,
                AnalyticsTracker.class,
                ApplicationDownloadManager.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleSharedResource.class,
                ArticleEvents.class,
                ArticlesJsonParser.class,
                ArticleViewController.class,
                ArticleViewUtils.class,
                ArticleXmlReader.class,
                AssetView.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackdoorUtils.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                Banner.class,
                BannerEvents.class,
                BindingsFactory.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                BrowseView.class,
                BrowseViewController.class,
                ButtonOverlayView.class,
                CardTemplate.class,
                ChromeCustomization.class,
                ClearPinFlagsOperation.class,
                Collection.class,
                CollectionActivity.class,
                CollectionChunks.class,
                CollectionDependencyHelper.class,
                CollectionDownloadManager.class,
                CollectionDrawerLayout.class,
                CollectionElement.class,
                CollectionElementsDownloadOperationBucket.class,
                CollectionEvents.class,
                CollectionFragment.class,
                CollectionLoadElementsOperation.class,
                CollectionLoadMoreElementsOperation.class,
                CollectionUpdateCheckOperation.class,
                CollectionVisibilityCheckOperation.class,
                CollectionPurgeOperation.class,
                CollectionRefreshOperation.class,
                CollectionSharedResourceUpdateCheckOperation.class,
                CollectionSharedResourceUpdateCheckOperationBucket.class,
                CollectionShellInPlaceUpdateOperation.class,
                CollectionViewController.class,
                CollectionViewUtils.class,
                ContentElement.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                CQMApplication.class,
                CQMContext.class,
                CQMEntitlement.class,
                CQMUser.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DatabaseUtils.class,
                DeviceUtils.class,
                DownloadAndParseArticlesJsonOperation.class,
                DpsContentElementFetcher.class,
                DpsCordovaWebViewFactory.class,
                DpsDownloadManager.class,
                DpsDownloadRunnable.class,
                DpsDownloadRunnableFactory.class,
                DpsGcmListenerService.class,
                DpsGestureDetector.class,
                DpsGestureListener.class,
                DpsOkHttpFetcher.class,
                DpsPluginJSInterceptor.class,
                DpsSafeKeyGenerator.class,
                DpsSystemWebView.class,
                DpsSystemWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                DrawerItemHolder.class,
                DrawerView.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                DynamicContent.class,
                DynamicContentDownloadAndParseOperation.class,
                DynamicContentDownloadAndParseOperationBucket.class,
                DynamicContentDownloadAndParseOperationList.class,
                DynamicContentManifestXmlReader.class,
                DynamicContentPurgeOperation.class,
                DynamicContentSharedResource.class,
                DynamicContentUpdateAndDownloadOperationList.class,
                DynamicContentUpdateOperationList.class,
                Entitlement.class,
                EntitlementHelper.class,
                EntitlementParser.class,
                EntitlementService.class,
                Entity.class,
                EntityDeliveryServiceParser.class,
                EntityFactory.class,
                EntityRefreshOperation.class,
                EntityUpdateCheckOperation.class,
                ExtensibilityUtils.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                FilteredCollection.class,
                FixedLayoutArticleContentViewController.class,
                ExceptionUtils.class,
                FilteredCollectionData.class,
                FolioXmlReader.class,
                FontUtils.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                GooglePurchasingService.class,
                HtmlArticleContentViewController.class,
                HtmlAssetView.class,
                HtmlCardView.class,
                HtmlCardWebView.class,
                HttpUtils.class,
                ImageCardView.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                InAppBrowserActivity.class,
                InAppBrowserClient.class,
                InAppBrowserFragment.class,
                InvalidateLifecycleButton.class,
                JavascriptEventToViewerGesture.class,
                JupiterHtmlContract.class,
                Layout.class,
                LayoutCardTemplate.class,
                LayoutRefreshOperation.class,
                LoggingService.class,
                ManifestJsonDownloadOperation.class,
                ManifestJsonReader.class,
                ManifestJsonParser.class,
                ManifestJsonParseOperation.class,
                ManifestXmlDownloadOperation.class,
                ManifestXmlParseOperation.class,
                MasterAccount.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                MeteringDwellManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeAuthenticationFragment.class,
                NavigationController.class,
                NetworkExecutor.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OperationFactory.class,
                OperationManager.class,
                OperationProgressBar.class,
                OperationProgressWheel.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayTracker.class,
                PagedChunk.class,
                PaywallDialogFragment.class,
                PdfAssetView.class,
                PdfFitWidthArticleContentViewController.class,
                PdfManager.class,
                PeekabooManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PinCollectionArticlesOperation.class,
                PinCollectionBrowsePageOperation.class,
                PinCollectionPagedChunksOperation.class,
                PinCollectionDialogFragment.class,
                PinCollectionDynamicBannersOperationList.class,
                PinCollectionOperationList.class,
                PinManager.class,
                PinNotificationService.class,
                PinUtils.class,
                PreferencesService.class,
                PrefetchCardOperationList.class,
                PreflightLoginActivity.class,
                PreflightDrawerActivity.class,
                PreflightModel.class,
                PreflightProfileActivity.class,
                PreflightProjectsAdapter.class,
                PreflightProjectsFragment.class,
                PreflightPublication.class,
                ProofingService.class,
                ProofingUtils.class,
                Publication.class,
                PublicationUpdateCheckOperation.class,
                PurchaseOperation.class,
                PurchasingService.class,
                PurgeManager.class,
                PushService.class,
                RefreshEntitlementsOperation.class,
                RefreshOffersOperation.class,
                RefreshProductIdsOperation.class,
                RegistrationIntentService.class,
                RendererFactory.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,

                SdcardBrowserFragment.class,
                SearchEvents.class,
                SearchRefreshOperation.class,
                SetPinInProgressOperation.class,
                SetPinnedOperation.class,
                SetPinnedWithErrorOperation.class,
                SetSharedResourcesOperation.class,
                SettingsActivity.class,
                SettingsFragment.class,
                SettingsService.class,
                SharedPreferencesFactory.class,
                SharedResource.class,
                SharedResourceJsonDownloadOperation.class,
                SharedResourceJsonParseOperation.class,
                SharedResourceDownloadOperation.class,
                SharedResourceDownloadOperationList.class,
                SharedResourcesDownloadOperationBucket.class,
                SharedResourcesDownloadOperationList.class,
                SharedResourcePurgeOperation.class,
                SharedResourceUpdateCheckOperation.class,
                SharedResourceUtils.class,
                SignalFactory.class,
                SignInOperation.class,
                SignOutOperation.class,
                SocialShareService.class,
                SplashScreenView.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                SlideshowAnimator.class,
                StreamFactory.class,
                TestDpsDownloadTaskFragment.class,
                TestService.class,
                TestSettingsFragment.class,
                ThreadUtils.class,
                TimeUtils.class,
                UnpinCollectionOperation.class,
                UnpinCollectionOperationList.class,
                UnversionedReference.class,
                UpdateAccessedTimeOperation.class,
                UpdatePill.class,
                UpgradeHelper.class,
                VersionedEntityMimeTypes.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewFactory.class,
                ViewUtils.class,
                WebViewAuthenticationFragment.class,
                WebOverlayView.class,
                WebViewUtils.class,
        },
        library = true,staticInjections = {
                SignalingHashMap.class,
                SignalingArrayList.class,
                ARApp.class,
                Article.class,
                ArticleSharedResource.class,
                Banner.class,
                CardMatrix.class,
                CardTemplate.class,
                Collection.class,
                CollectionChunks.class,
                CollectionElement.class,
                CollectionViewUtils.class,
                ContentElement.class,
                DistilledCardTemplate.class,
                DpsActivity.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                Entitlement.class,
                EntitlementService.class,
                FilteredCollectionData.class,
                Layout.class,
                LayoutCardTemplate.class,
                MasterAccount.class,
                MuPdfLibrary.class,
                PagedChunk.class,
                PdfUtils.class,
                PinNotificationService.class,
                PreflightPublication.class,
                PreflightModel.class,
                ProofingService.class,
                Publication.class,
                SharedResource.class,
                UnversionedReference.class,
                UriUtils.class
        }

)

public class ApplicationModule {

    // Application object behind every context-style binding. Only the one-argument constructor
    // sets it, and nothing in this class reassigns it afterwards, so it stays null for a module
    // made with the no-argument constructor.
    private MainApplication _app;

    // Used to build the real application graph: the given object becomes the answer to
    // Application, MainApplication and Context requests, and the source of the graph and
    // Resources.
    public ApplicationModule(MainApplication app){
        // Stored without a null check, so passing null here behaves exactly like the no-argument
        // constructor.
        _app = app;
    }

    // Leaves _app null. Bindings that return _app would then hand out null, and those that call a
    // method on it, such as provideGraph, provideResources and providesApplicationOpenHelper,
    // would throw NullPointerException. Only bindings that never read _app, like the executor,
    // HTTP client or JsonFactory, work from a module built this way.
    public ApplicationModule(){
    }



    // This binding and the next two are unscoped but return the same stored object. Code asking
    // for Application, MainApplication or Context therefore always receives one instance under
    // three types. That Context is the application itself, not an Activity.
    @Provides Application provideApplication() { return _app; }
    // Gives classes access to MainApplication-specific methods, such as getApplicationGraph,
    // without a cast from Application.
    @Provides MainApplication provideMainApplication() { return _app; }
    // Used by providesApplicationOpenHelper below as its appContext parameter, so the database
    // helper is opened with the application rather than a short-lived context.
    @Provides Context provideContext() { return _app; }
    // Hands out the application's own graph, so an injected class can inject objects it created
    // itself or look up further bindings. The graph is fetched from MainApplication on every
    // request rather than held by this module.
    @Provides ObjectGraph provideGraph() { return _app.getApplicationGraph(); }
    // Unscoped, so each injection point asks the application again for its Resources instead of
    // sharing a cached reference.
    @Provides Resources provideResources() { return _app.getResources(); }

    // Creates the database helper once per graph. ORMLite, not Dagger, constructs the helper
    // reflectively, so the helper's @Inject members are empty until the graph injects it inside
    // this method.
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Must come before getHelper, because OpenHelperManager uses the registered class to
        // decide which helper type to instantiate.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OpenHelperManager keeps one shared helper per process and counts getHelper callers.
        // Because this binding is a singleton, the graph takes that reference once and every
        // injection site reuses it. appContext is the application object supplied by
        // provideContext.
        ApplicationOpenHelper dbHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Fills the helper's own @Inject members from the same graph; ApplicationOpenHelper
        // appears in the injects list, which this call requires. Without this step those members
        // would stay null for every later database access through the helper. Injecting here,
        // inside the provider, means a class that receives the helper always gets a fully injected
        // instance.
        _app.getApplicationGraph().inject(dbHelper);

        // The same injected helper is cached for the life of the graph, so all database users
        // share the one reference counted above.
        return dbHelper;
    }

    // One AnimatorSetFactory per graph. It has no dependencies and is created on first request.
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory(){
        // Built with new, so Dagger does not inject any members it might declare.
        return new AnimatorSetFactory();
    }

    // Shares one reference to the system connectivity service across all network checks.
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager(){
        // Reads the context through the static MainApplication.getAppContext() instead of _app, so
        // this binding does not depend on which constructor built the module. The cast is required
        // because getSystemService returns Object. CONNECTIVITY_SERVICE is the Context constant,
        // reached through MainApplication.
        return ((ConnectivityManager) MainApplication.getAppContext().getSystemService(MainApplication.CONNECTIVITY_SERVICE));
    }

    // One ReferralMetrics per graph, created with new on first request, so Dagger fills none of
    // its members here.
    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() { return new ReferralMetrics(); }

    // One pool for delayed and periodic work shared by every class that injects it.
    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads: up to six scheduled tasks run at the same time, and a seventh that
        // becomes due meanwhile waits in the queue until a thread frees up, since a scheduled pool
        // does not grow past its core size. Threads are created by
        // ThreadUtils.getNamedThreadFactory with the ScheduledExecutor label.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    // One HTTP client per graph, so every caller shares its connection pool and dispatcher rather
    // than opening separate ones.
    @Provides
    @Singleton
    OkHttpClient provideHttpClient() {
        // Each phase is limited to 10 seconds. A connection that takes 12 seconds to establish
        // fails. A response that goes silent for more than 10 seconds between reads also fails.
        // The read and write limits apply to each socket operation, not to a whole download, so a
        // long transfer that keeps receiving data is not cut off.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        // The logging interceptor is attached only when MainApplication.isPerformance() returns
        // true; otherwise the client carries no interceptor at all.
        if(MainApplication.isPerformance()) {
            // Added as a network interceptor, so it sees each request actually sent over the
            // connection, including redirects and retries, rather than only the call the
            // application made.
            okHttpBuilder.addNetworkInterceptor(new LoggingInterceptor());
        }

        // build() fixes these settings. The resulting client is cached as the graph's singleton,
        // so changing the timeouts here changes them for every request in the app.
        return okHttpBuilder.build();
    }

    // Binds AuthenticationProvider to the graph's EntitlementService. Injecting either type
    // reaches the same object as long as EntitlementService itself resolves to a single instance.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService){
        // Returned unchanged. This compiles only because EntitlementService is an
        // AuthenticationProvider, so no adapter is involved.
        return entitlementService;
    }

    // One Jackson JsonFactory per graph. A configured factory is reusable across threads, so
    // parsers can share it instead of each building their own.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        // Created with default settings; any feature flags a parser needs must be set on the
        // parser rather than here.
        return new JsonFactory();
    }

    // Picks the purchasing implementation from the marketplace reported by the injected
    // SettingsService.
    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // Enum constants are compared by identity. A GOOGLE setting yields a
        // GooglePurchasingService, and because the binding is a singleton, that same instance
        // serves every later injection. A marketplace change after that point does not replace it.
        if (settingsService.getMarketplace() == Marketplace.GOOGLE) {
            // Created with new, so Dagger fills none of its @Inject members here, unlike the
            // database helper above, which is injected explicitly.
            return new GooglePurchasingService();
        } else {
            // Any other marketplace value, including null from getMarketplace, yields null.
            // Classes injecting PurchasingService can therefore receive null and need to check for
            // it before calling into it.
            return null;
        }
    }

}
