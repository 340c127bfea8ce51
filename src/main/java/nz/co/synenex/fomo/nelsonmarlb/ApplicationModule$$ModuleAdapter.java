/*
 * Registers ApplicationModule with a Dagger 1 object graph and turns its @Provides methods into
 * bindings that the graph looks up by string key. The constructor passes the framework three
 * tables: member-injection entry points, classes that receive static injection, and an empty list
 * of included modules, along with flags that mark the module complete and a library. When the
 * graph is built it calls getBindings, which contributes fourteen adapters keyed by fully
 * qualified type names, and all of them share one ApplicationModule instance. During linking,
 * adapters whose provider methods take parameters request those dependency bindings in attach and
 * report them in getDependencies. Only after that can get() forward the resolved values to the
 * matching module method.
 */
package nz.co.synenex.fomo.nelsonmarlb;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.AnimatorSetFactory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.pdf.MuPdfLibrary;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingArrayList;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.PdfUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

import okhttp3.OkHttpClient;

/**
 * A {@link ModuleAdapter} implementation for {@link ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {

  private static final String[] INJECTS = {
      "members/nz.co.synenex.fomo.nelsonmarlb.library.settings.AcknowledgementActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Article",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ArticlesJsonParser",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.AssetView",
      "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandler",
      "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandlerFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthProgressDialogFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.BackgroundAudioService",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Banner",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.BindingsFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.image.BitmapPool",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.BrowseViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.ButtonOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate",
      "members/nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.ClearPinFlagsOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Collection",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.CollectionDownloadManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionElementsDownloadOperationBucket",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadElementsOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionUpdateCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionVisibilityCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.CollectionPurgeOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.CollectionRefreshOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionSharedResourceUpdateCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionSharedResourceUpdateCheckOperationBucket",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionShellInPlaceUpdateOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.ContentElement",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.ContentFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.extensibility.application.CQMApplication",
      "members/nz.co.synenex.fomo.nelsonmarlb.extensibility.context.CQMContext",
      "members/nz.co.synenex.fomo.nelsonmarlb.extensibility.entitlement.CQMEntitlement",
      "members/nz.co.synenex.fomo.nelsonmarlb.extensibility.user.CQMUser",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.CrossfadeOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.CrossfadeView",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoControls",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.CustomVideoView",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.DownloadAndParseArticlesJsonOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.glide.DpsContentElementFetcher",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadRunnable",
      "members/nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadRunnableFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.push.DpsGcmListenerService",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureDetector",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.DpsGestureListener",
      "members/nz.co.synenex.fomo.nelsonmarlb.glide.DpsOkHttpFetcher",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsPluginJSInterceptor",
      "members/nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebView",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsSystemWebViewClient",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewGestureListener",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsWebViewJavascriptInterface",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerItemHolder",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicBannerSharedResource",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.DynamicContentPurgeOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateAndDownloadOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentUpdateOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement",
      "members/nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper",
      "members/nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementParser",
      "members/nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Entity",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.FixedLayoutArticleContentViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData",
      "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenCustomVideoControls",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenVideoActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.purchasing.GooglePurchasingService",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.HtmlArticleContentViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.HtmlAssetView",
      "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView",
      "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardWebView",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImageOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImagePanOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.ImageSequenceOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.InAppBrowserActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserClient",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.InvalidateLifecycleButton",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.JavascriptEventToViewerGesture",
      "members/nz.co.synenex.fomo.nelsonmarlb.webview.JupiterHtmlContract",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Layout",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.LayoutRefreshOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonDownloadOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader",
      "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonParser",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestJsonParseOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlDownloadOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.ManifestXmlParseOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.MediaUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.MeteringDwellManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.MultiStateOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.auth.NativeAuthenticationFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.NavigationController",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.NotificationHelper",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressBar",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressWheel",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayBindingActionService",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.PagedChunk",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallDialogFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.PdfAssetView",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.PdfFitWidthArticleContentViewController",
      "members/nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.PersistenceUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionArticlesOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionBrowsePageOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionPagedChunksOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinCollectionDialogFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionDynamicBannersOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.prefetch.PrefetchCardOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProfileActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsAdapter",
      "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication",
      "members/nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService",
      "members/nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.Publication",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.PublicationUpdateCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.PurchaseOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager",
      "members/nz.co.synenex.fomo.nelsonmarlb.push.PushService",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.RefreshEntitlementsOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.RefreshProductIdsOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.push.RegistrationIntentService",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.ScrollableFrameOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.ScrollView2D",
      "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.SdcardBrowserFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.SearchRefreshOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinInProgressOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.SetPinnedWithErrorOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SetSharedResourcesOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsActivity",
      "members/nz.co.synenex.fomo.nelsonmarlb.library.settings.SettingsFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.SharedResource",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonDownloadOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceJsonParseOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourceDownloadOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationBucket",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.SharedResourcePurgeOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.SharedResourceUpdateCheckOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.SignInOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.SignOutOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocation",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocationFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.library.settings.StorageSelectorFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.SlideshowAnimator",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.TestDpsDownloadTaskFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.TestService",
      "members/nz.co.synenex.fomo.nelsonmarlb.placeholder.TestSettingsFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperationList",
      "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.purge.UpdateAccessedTimeOperation",
      "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.UpdatePill",
      "members/nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper",
      "members/nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes",
      "members/nz.co.synenex.fomo.nelsonmarlb.analytics.VideoOverlayTracker",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.VideoOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.model.VideoOverlayViewModel",
      "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory",
      "members/nz.co.synenex.fomo.nelsonmarlb.utils.ViewUtils",
      "members/nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment",
      "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.web.WebOverlayView",
      "members/nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils"
    };

  private static final Class<?>[] STATIC_INJECTIONS =
      {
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
    };

  private static final Class<?>[] INCLUDES = new Class<?>[] {

  };

  /**
   * Takes no arguments. The module instance arrives later, as the argument to getBindings, or is
   * created through newModule.
   */
  public ApplicationModule$$ModuleAdapter() {
    // The flags after the three tables are positional. false means these bindings do not override
    // same-keyed bindings from other modules. The first true declares the module complete, so any
    // dependency that cannot be resolved fails validation. The second true marks the module as a
    // library, so bindings that nothing consumes are not reported as unused.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true );
  }

  /**
   * Called when the graph must build the module itself instead of being handed an instance.
   */
  @Override public ApplicationModule newModule() {
    // This relies on ApplicationModule keeping an accessible no-argument constructor. Adding
    // required constructor parameters would break this line.
    return new ApplicationModule();
  }

  /**
   * Every adapter is built with the same module argument, so all fourteen provider methods run on
   * one ApplicationModule object and see the same fields. Each key string must equal the key its
   * adapter passes to super and the key other adapters pass to requestBinding. For example,
   * "android.content.Context" here is also what the ApplicationOpenHelper adapter requests, so
   * changing one without the other leaves that request with no match. Keys should not repeat
   * within this group.
   */
  @Override public void getBindings(BindingsGroup map, ApplicationModule module) {
    // Application, MainApplication and Context get separate keys because lookup matches the exact
    // type name. A request for Context is satisfied only by the Context binding, never by the
    // Application binding through subtyping.
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding ObjectGraph under its own key lets injected classes receive the graph and use it for
    // further injection. It is one of the five bindings in this module registered without the
    // singleton flag.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    // ScheduledExecutorService and OkHttpClient are keyed by library type names rather than app
    // classes. A consumer must therefore declare exactly those types to be matched to these
    // bindings.
    map.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("okhttp3.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    // This is the only binding here whose provider takes SettingsService. It is registered last,
    // but that order has no effect, because dependencies are resolved by key during linking after
    // all bindings have been contributed.
    map.contributeProvidesBinding("nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService> implements Provider<PurchasingService> {
    /**
     * The instance passed in from getBindings. get() forwards every request to it, and the adapter
     * keeps no provided value of its own.
     */
    private final ApplicationModule module;

    /**
     * Null until attach runs. get() dereferences it without a check, so calling get() on an
     * adapter that has not been linked throws NullPointerException.
     */
    private Binding<SettingsService> settingsService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // The arguments are: the key this binding answers to; true, which asks the graph to keep a
      // single instance; and the module class and method names, which only label the binding in
      // messages. The key must match the one used for this adapter in getBindings.
      super("nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Marks the binding as library, so validation does not complain if no injected class ever
      // consumes PurchasingService.
      setLibrary(true);
    }

    /**
     * Called by the linker after every module has contributed its bindings. requestBinding looks
     * up the SettingsService key, naming ApplicationModule as the requester in any error. It uses
     * this class's loader if a binding has to be built on demand for that key.
     */
    @Override public void attach(Linker linker) {
      settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Adding settingsService to the first set marks it as needed for provisioning rather than for
     * member injection. This lets the graph walk and check the dependency before any get() call.
     */
    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(settingsService);
    }

    /**
     * Each call fetches SettingsService through its linked binding and then calls
     * providePurchasingService. Nothing in this class caches the result, so reuse of one instance
     * depends on the graph wrapping this singleton-flagged binding.
     */
    @Override public PurchasingService get() {
      return module.providePurchasingService(settingsService.get());
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory> implements Provider<JsonFactory> {
    /**
     * Same shared module instance that every adapter built in getBindings holds.
     */
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Keyed by the Jackson class name with the singleton flag set, so the graph is asked to keep
      // one JsonFactory for all requests under this key.
      super("com.fasterxml.jackson.core.JsonFactory", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideJsonFactory");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The provider method takes no parameters, so attach and getDependencies keep their inherited
     * no-op behavior. The linker has nothing to resolve before this can run.
     */
    @Override public JsonFactory get() {
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    /**
     * Module instance on which provideAuthenticationProvider is invoked.
     */
    private final ApplicationModule module;

    /**
     * Filled in by attach. getBindings does not contribute EntitlementService, so the linker must
     * find it elsewhere in the graph; until linking completes, this field is null.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton-flagged binding for AuthenticationProvider, labelled with the module method name
      // provideAuthenticationProvider for messages.
      super("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      // Library-marked, like every adapter in this module, so an unused AuthenticationProvider is
      // not reported.
      setLibrary(true);
    }

    /**
     * The EntitlementService key is a plain string. A typo in it would surface only when the graph
     * links, not when the code compiles.
     */
    @Override public void attach(Linker linker) {
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Reports the one provisioning dependency, so validation of this complete module confirms that
     * EntitlementService can be resolved.
     */
    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(entitlementService);
    }

    /**
     * Passes the linked EntitlementService to the module method. EntitlementService also appears
     * in the static injection table, and that mechanism is independent of this parameter.
     */
    @Override public AuthenticationProvider get() {
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
    /**
     * Module instance whose provideHttpClient supplies the client.
     */
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      // The key is the OkHttp class name itself, and the singleton flag is set, so the graph keeps
      // one client for every request under this key.
      super("okhttp3.OkHttpClient", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }

    @Override public OkHttpClient get() {
      // No dependencies are declared, so this binding can be provisioned as soon as the graph is
      // linked, without waiting on any other key.
      return module.provideHttpClient();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // The key is the java.util.concurrent interface name. Consumers must declare
      // ScheduledExecutorService, not a concrete executor class, to receive this binding.
      super("java.util.concurrent.ScheduledExecutorService", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override public ScheduledExecutorService get() {
      // Delegates straight to the module. Single-instance reuse comes from the singleton flag
      // passed to super, not from anything in this method.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // Singleton-flagged, dependency-free binding whose value comes entirely from
      // provideReferralMetrics on the shared module.
      super("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override public ReferralMetrics get() {
      // No linked bindings are read here, so this works even if attach was never overridden.
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Keyed by the Android framework class name with the singleton flag set, so the graph is
      // asked to reuse one ConnectivityManager.
      super("android.net.ConnectivityManager", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      // No dependency is declared. The graph therefore does not link the Context binding before
      // this runs, unlike the ApplicationOpenHelper binding.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton-flagged binding for AnimatorSetFactory. Like the other dependency-free adapters,
      // it needs only the module reference.
      super("nz.co.synenex.fomo.nelsonmarlb.content.overlays.AnimatorSetFactory", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override public AnimatorSetFactory get() {
      // Forwards to provideAnimatorSetFactory with no arguments. Any state the factory needs has
      // to come from the module itself.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    /**
     * Module instance on which providesApplicationOpenHelper is called.
     */
    private final ApplicationModule module;

    /**
     * Linked to the Context binding that this same module contributes in getBindings, so the
     * helper receives whatever provideContext returns.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // The method-name string is providesApplicationOpenHelper, with "provides" rather than
      // "provide", matching the module method called in get(). It only labels the binding; the key
      // decides lookup.
      super("nz.co.synenex.fomo.nelsonmarlb.persistence.ApplicationOpenHelper", true, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The requested key "android.content.Context" must stay identical to the key under which
      // getBindings registers the Context adapter. Otherwise the linker looks elsewhere in the
      // graph or fails validation.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      // Reports Context as a provisioning dependency, so the Context binding is linked before this
      // helper is provided.
      get.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // The helper binding is singleton-flagged while the Context binding is not. provideContext
      // is therefore called each time this get() runs, and the graph decides how often that
      // happens.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // The singleton flag is false, so the graph does not keep one instance. Every request for
      // Resources calls provideResources again, and whether that returns the same object is up to
      // ApplicationModule.
      super("android.content.res.Resources", false, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      // Needs no linked dependency, so nothing must run before this apart from the module having
      // been created.
      return module.provideResources();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not singleton-flagged, so each request for ObjectGraph calls provideGraph again rather
      // than reusing a value kept by the graph.
      super("dagger.ObjectGraph", false, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      // The returned graph is whatever the module hands back. This adapter neither creates a graph
      // nor checks for null.
      return module.provideGraph();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Not singleton-flagged. This is also the binding that the ApplicationOpenHelper adapter's
      // Context request resolves to within this module.
      super("android.content.Context", false, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      // Every request for Context, including the one made while providing ApplicationOpenHelper,
      // lands here and calls provideContext.
      return module.provideContext();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // The key is the app's own MainApplication class name, which is distinct from the
      // android.app.Application key. Providing one never satisfies a request for the other.
      super("nz.co.synenex.fomo.nelsonmarlb.MainApplication", false, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      // Not cached by the graph, since the singleton flag passed to super is false, so each
      // injection point triggers a fresh call.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Not singleton-flagged, like the Context, Resources, MainApplication and ObjectGraph
      // bindings. Each request re-invokes the module method.
      super("android.app.Application", false, "nz.co.synenex.fomo.nelsonmarlb.ApplicationModule", "provideApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      // Delegates to provideApplication without resolving any other binding first.
      return module.provideApplication();
    }
  }
}
