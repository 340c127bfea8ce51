/*
 * Creates the app's background operations: sign-in and sign-out, purchases, entitlement and offer
 * refreshes, manifest and shared-resource downloads and parses, update and visibility checks,
 * entity and collection refreshes, pinning and unpinning, prefetching and purging. All but one
 * create method follow the same four steps. Each constructs the operation with its arguments and
 * any collaborators taken from this factory's fields, lets the application ObjectGraph inject the
 * operation, calls postConstruct, and then assigns an owner with setOwner. Injection fills the
 * factory's fields once, and afterwards they are only read, so calls share no per-call state.
 * Composite lists and buckets that are given this factory can build their child operations through
 * the same path.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionElementsDownloadOperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionShellInPlaceUpdateOperation;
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
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.AbstractPurgeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.CollectionPurgeOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.DynamicContentPurgeOperation;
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
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DownloadAndParseArticlesJsonOperation;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

/**
 * One shared factory under the graph's singleton scope. Apart from the injected collaborators it
 * holds no state.
 */
@Singleton
public class OperationFactory {
  /**
   * Every create method injects its new operation through this graph, so it must be set before any
   * method here is called.
   */
  @Inject
  ObjectGraph _applicationGraph;
  
  /**
   * Passed only to the shared-resource JSON download, shared-resource download and browse-page pin
   * operations.
   */
  @Inject
  BackgroundExecutor _executor;
  
  /**
   * Passed, together with _downloadManager and _settingsService, to each download-style operation.
   * These are the manifest XML and JSON downloads, the dynamic content download-and-parse, the
   * shared-resource JSON download, the shared-resource download and the browse-page pin.
   */
  @Inject
  ThreadUtils _threadUtils;
  
  @Inject
  SettingsService _settingsService;
  
  @Inject
  DpsDownloadManager _downloadManager;
  
  /**
   * Used only by createPinCollectionBrowsePageOperation.
   */
  @Inject
  DeviceUtils _deviceUtils;
  
  /**
   * Given to the creators whose operations read local files: manifest XML and JSON parse,
   * shared-resource JSON parse, dynamic content download-and-parse, and shared-resource download.
   */
  @Inject
  StreamFactory _streamFactory;
  
  /**
   * Used only by createDynamicContentDownloadAndParse, which also receives _folioXmlReader and
   * _articleViewUtils.
   */
  @Inject
  ArticleXmlReader _articleXmlReader;
  
  @Inject
  FolioXmlReader _folioXmlReader;
  
  /**
   * Used only by createPinCollectionArticlesOperation.
   */
  @Inject
  SignalFactory _signalFactory;
  
  @Inject
  ArticleViewUtils _articleViewUtils;
  
  /**
   * Passed to the same file-reading creators that receive _streamFactory.
   */
  @Inject
  FileUtils _fileUtils;
  
  /**
   * Passed only to the manifest XML parse and the shared-resource download.
   */
  @Inject
  DatabaseUtils _databaseUtils;
  
  /**
   * Shared by the manifest JSON parse, the shared-resource JSON parse and the shared-resource
   * download.
   */
  @Inject
  ManifestJsonReader _manifestJsonReader;
  
  /**
   * Used only by createManifestXmlParse.
   */
  @Inject
  DynamicContentManifestXmlReader _manifestXmlReader;
  
  /**
   * This field and _collectionEvents are used only by createSearchRefreshOperation.
   */
  @Inject
  SearchEvents _searchEvents;
  
  @Inject
  CollectionEvents _collectionEvents;
  
  /**
   * Passed, along with this factory, to both collection shared-resource update check creators.
   */
  @Inject
  SharedResourceUtils _sharedResourceUtils;

  /**
   * The body is empty, and the injection adapter fills every field right after construction. A
   * factory made with new and never injected fails on the first create call because
   * _applicationGraph is null.
   */
  @Inject
  public OperationFactory() {
  }
  
  /**
   * The credentials go straight to the constructor, and the factory keeps no copy of them.
   */
  public SignInOperation createSignIn(AuthenticationModel model, String username, String password) {
    SignInOperation operation = new SignInOperation(username, password);
    _applicationGraph.inject(operation);
    // postConstruct runs only after the graph has filled the operation's injected fields, so those
    // fields are already set when it executes.
    operation.postConstruct();
    // The owner is assigned last, on an operation that is fully set up.
    operation.setOwner(model);
    return operation;
  }
  
  public SignOutOperation createSignOut(AuthenticationModel model) {
    SignOutOperation operation = new SignOutOperation();
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(model);
    return operation;
  }
  
  /**
   * File, database, stream and XML-reader collaborators come from this factory's fields through
   * the constructor. The graph still injects any annotated fields afterwards.
   */
  public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
    ManifestXmlParseOperation operation = new ManifestXmlParseOperation(dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent, true);
    return operation;
  }
  
  /**
   * Only the constructor can raise the declared IOException. If it throws, no injection,
   * postConstruct or owner assignment happens, and nothing is returned.
   */
  public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent dynamicContent, Collection parentCollection) throws IOException {
    ManifestXmlDownloadOperation operation = new ManifestXmlDownloadOperation(dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent, true);
    return operation;
  }
  
  /**
   * Hands the progress listener straight to the operation. Of all the methods here it passes the
   * widest set of collaborators, including both XML readers and ArticleViewUtils.
   */
  public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(
      DynamicContent dynamicContent, 
      Collection parentCollection,
      FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws IOException {
    DynamicContentDownloadAndParseOperation operation = new DynamicContentDownloadAndParseOperation(dynamicContent, parentCollection, downloadProgressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent, true);
    return operation;
  }
  
  /**
   * Accepts an entity of any type parameter, and that entity becomes the owner.
   */
  public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
    EntityRefreshOperation operation = new EntityRefreshOperation(entity);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(entity, true);
    return operation;
  }
  
  public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
    CollectionRefreshOperation operation = new CollectionRefreshOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * Unlike createCollectionRefreshOperation, passes the search and collection analytics objects to
   * the operation.
   */
  public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
    SearchRefreshOperation operation = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }

  public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
    LayoutRefreshOperation operation = new LayoutRefreshOperation(layout);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(layout, true);
    return operation;
  }

  /**
   * Takes an unversioned reference rather than a loaded entity, and that reference becomes the
   * owner.
   */
  public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entity) {
    EntityUpdateCheckOperation operation = new EntityUpdateCheckOperation(entity);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(entity, true);
    return operation;
  }

  public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> publication) {
    PublicationUpdateCheckOperation operation = new PublicationUpdateCheckOperation(publication);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(publication, true);
    return operation;
  }

  /**
   * Both flags pass through unchanged. The reference, not a loaded collection, is the owner.
   */
  public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck) {
    CollectionUpdateCheckOperation operation = new CollectionUpdateCheckOperation(collection, isTopLevelCollection, forceVisibilityCheck);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }

  public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
    CollectionVisibilityCheckOperation operation = new CollectionVisibilityCheckOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }

  /**
   * The descriptor goes only to the constructor. The collection is the owner.
   */
  public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor collectionDescriptor) {
    CollectionShellInPlaceUpdateOperation operation = new CollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }

  /**
   * The owner here is the paged chunk itself rather than a collection. The load-more option passes
   * through unchanged.
   */
  public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option) {
    CollectionLoadMoreElementsOperation operation = new CollectionLoadMoreElementsOperation(elements, option);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(elements, true);
    return operation;
  }
  
  /**
   * The load target passes through unchanged, and the collection is the owner.
   */
  public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget) {
    CollectionLoadElementsOperation operation = new CollectionLoadElementsOperation(collection, loadAtTarget);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * Returned as the base OperationList type. The owner is set with the single-argument setOwner,
   * unlike most single operations above, which pass true.
   */
  public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection parentCollection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch) {
    DynamicContentUpdateAndDownloadOperationList operationList = new DynamicContentUpdateAndDownloadOperationList(parentCollection, collectionElement, dynamicContent, isPrefetch);
    _applicationGraph.inject(operationList);
    operationList.postConstruct();
    // The dynamic content, not the parent collection or the element, becomes the owner.
    operationList.setOwner(dynamicContent);
    return operationList;
  }

  public OperationList createDynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection parentCollection) {
    DynamicContentUpdateOperationList operationList = new DynamicContentUpdateOperationList(dynamicContent, parentCollection);
    _applicationGraph.inject(operationList);
    operationList.postConstruct();
    operationList.setOwner(dynamicContent);
    return operationList;
  }
  
  /**
   * The bucket constructor takes collectionElement before dynamicContent, the reverse of this
   * method's parameter order.
   */
  public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent dynamicContent, CollectionElement collectionElement, boolean isPrefetch) {
    DynamicContentDownloadAndParseOperationBucket operationBucket = new DynamicContentDownloadAndParseOperationBucket(collectionElement, dynamicContent, isPrefetch);
    _applicationGraph.inject(operationBucket);
    operationBucket.postConstruct();
    operationBucket.setOwner(dynamicContent);
    return operationBucket;
  }
  
  public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener, boolean isPrefetch) {
    // Hands this factory to the list, so the list can create its steps through the same construct,
    // inject, postConstruct and owner sequence.
    DynamicContentDownloadAndParseOperationList operationList = new DynamicContentDownloadAndParseOperationList(dynamicContent, collectionElement, downloadProgressListener, isPrefetch, this);
    _applicationGraph.inject(operationList);
    operationList.postConstruct();
    operationList.setOwner(dynamicContent);
    return operationList;
  }
  
  /**
   * Chooses the purge operation by runtime type, tested in this order: DynamicContent, then
   * SharedResource, then Collection. For example, a SharedResource that is not a DynamicContent
   * gets a SharedResourcePurgeOperation. A type that matches none of the three raises
   * IllegalArgumentException naming its simple class name. A null purgeable also matches none, and
   * then fails on getClass with a NullPointerException instead.
   */
  public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
    AbstractPurgeOperation operation;
    if (purgeable instanceof DynamicContent) {
      operation = new DynamicContentPurgeOperation((DynamicContent)purgeable);
    } else if (purgeable instanceof SharedResource) {
      operation = new SharedResourcePurgeOperation((SharedResource)purgeable);
    } else if (purgeable instanceof Collection) {
      operation = new CollectionPurgeOperation((FilteredCollection)purgeable);
    } else {
      throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
    }
    // Injection, postConstruct and ownership apply to whichever subtype was chosen, with the
    // original purgeable as the owner.
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(purgeable, true);
    return operation;
  }
  
  /**
   * accessedTime passes through unchanged, and the factory neither checks nor converts it.
   */
  public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
    UpdateAccessedTimeOperation operation = new UpdateAccessedTimeOperation(purgeable, accessedTime);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(purgeable, true);
    return operation;
  }
  
  /**
   * Owner assignment passes true here, while the offers refresh below uses the single-argument
   * setOwner.
   */
  public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
    RefreshEntitlementsOperation operation = new RefreshEntitlementsOperation(contentElement);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(contentElement, true);
    return operation;
  }
  
  public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
    RefreshOffersOperation operation = new RefreshOffersOperation(contentElement);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(contentElement);
    return operation;
  }
  
  /**
   * purchasingService does not reach the operation's constructor and is used only as the owner.
   * The product id and activity go to the constructor.
   */
  public PurchaseOperation createPurchaseOperation(PurchasingService purchasingService, String productId, DpsActivity activity) {
    PurchaseOperation operation = new PurchaseOperation(productId, activity);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(purchasingService);
    return operation;
  }
  
  /**
   * The article becomes the owner.
   */
  public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
    RefreshProductIdsOperation operation = new RefreshProductIdsOperation(article);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(article, true);
    return operation;
  }

  /**
   * Builds a SharedResourcesDownloadOperationList. The dynamic content, not the collection
   * element, becomes the owner.
   */
  public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener, boolean isPrefetch) {
    SharedResourcesDownloadOperationList operationList = new SharedResourcesDownloadOperationList(dynamicContent, collectionElement, downloadProgressListener, isPrefetch);
    _applicationGraph.inject(operationList);
    operationList.postConstruct();
    operationList.setOwner(dynamicContent);
    return operationList;
  }

  /**
   * Receives the same collaborators as the XML manifest download, but the owner is set with the
   * single-argument setOwner.
   */
  public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection parentCollection) throws IOException {
    ManifestJsonDownloadOperation operation = new ManifestJsonDownloadOperation(dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent);
    return operation;
  }

  /**
   * Gets file, stream and JSON-reader collaborators from this factory. The collection element goes
   * only to the constructor.
   */
  public ManifestJsonParseOperation createManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent) {
    ManifestJsonParseOperation operation = new ManifestJsonParseOperation(collectionElement, dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent);
    return operation;
  }

  /**
   * The list of shared resources is passed as given, and the dynamic content owns the whole
   * bucket.
   */
  public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent, List<SharedResource> sharedResources, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) {
    SharedResourcesDownloadOperationBucket operationBucket = new SharedResourcesDownloadOperationBucket(collection, dynamicContent, sharedResources, downloadProgressListener);
    _applicationGraph.inject(operationBucket);
    operationBucket.postConstruct();
    operationBucket.setOwner(dynamicContent);
    return operationBucket;
  }
  
  /**
   * The single shared resource is the owner, not the dynamic content or collection.
   */
  public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) {
    SharedResourceDownloadOperationList operationList = new SharedResourceDownloadOperationList(collection, dynamicContent, sharedResource, downloadProgressListener);
    _applicationGraph.inject(operationList);
    operationList.postConstruct();
    operationList.setOwner(sharedResource);
    return operationList;
  }
  
  /**
   * Adds _executor to the download collaborators that the manifest downloads receive.
   */
  public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource) throws IOException {
    SharedResourceJsonDownloadOperation operation = new SharedResourceJsonDownloadOperation(collection, dynamicContent, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(sharedResource, true);
    return operation;
  }
  
  /**
   * Reads through _manifestJsonReader, like the manifest JSON parse, and the shared resource is
   * the owner.
   */
  public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
    SharedResourceJsonParseOperation operation = new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(sharedResource, true);
    return operation;
  }
  
  /**
   * Takes ten collaborators spanning download, threading, database, file and JSON-parse helpers,
   * the most of any shared-resource creator.
   */
  public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws IOException {
    SharedResourceDownloadOperation operation = new SharedResourceDownloadOperation(sharedResource, downloadProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(sharedResource, true);
    return operation;
  }
  
  /**
   * Only the dynamic content is passed, and it becomes the owner.
   */
  public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
    SetSharedResourcesOperation operation = new SetSharedResourcesOperation(dynamicContent);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(dynamicContent, true);
    return operation;
  }
  
  /**
   * The only operation that receives _deviceUtils. The declared IOException can come only from the
   * constructor.
   */
  public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException {
    PinCollectionBrowsePageOperation operation = new PinCollectionBrowsePageOperation(collection, listener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * The isSilent flag passes through unchanged. The list is owned by the collection through the
   * single-argument setOwner.
   */
  public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent) {
    PinCollectionOperationList operation = new PinCollectionOperationList(collectionElement, collection, isSilent);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection);
    return operation;
  }
  
  /**
   * Sets up the in-progress pin state. isSilent passes through, and the collection is the owner.
   */
  public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
    SetPinInProgressOperation operation = new SetPinInProgressOperation(collection, isSilent);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * The pinned, pinned-with-error and clear-flags creators differ only in the class they build.
   * Each takes just the collection, which becomes the owner.
   */
  public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
    SetPinnedOperation operation = new SetPinnedOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
    SetPinnedWithErrorOperation operation = new SetPinnedWithErrorOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
    ClearPinFlagsOperation operation = new ClearPinFlagsOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * Also receives _signalFactory. The collection, not the collection element, becomes the owner.
   */
  public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
    PinCollectionArticlesOperation operation = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * A list type, so the owner is set with the single-argument setOwner.
   */
  public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {
    PinCollectionDynamicBannersOperationList operation = new PinCollectionDynamicBannersOperationList(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection);
    return operation;
  }
  
  /**
   * Takes only the collection, which becomes the owner.
   */
  public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
    PinCollectionPagedChunksOperation operation = new PinCollectionPagedChunksOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * The single unpin operation, owned by its collection.
   */
  public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
    UnpinCollectionOperation operation = new UnpinCollectionOperation(collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, true);
    return operation;
  }
  
  /**
   * The only method that passes false explicitly to setOwner. isUserInitiated goes only to the
   * constructor.
   */
  public UnpinCollectionOperationList createUnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
    UnpinCollectionOperationList operation = new UnpinCollectionOperationList(collection, isUserInitiated);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection, false);
    return operation;
  }
  
  /**
   * Returned as the base OperationBucket type. The collection, not the element, becomes the owner.
   */
  public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
    CollectionElementsDownloadOperationBucket bucket = new CollectionElementsDownloadOperationBucket(collectionElement, collection);
    _applicationGraph.inject(bucket);
    bucket.postConstruct();
    bucket.setOwner(collection);
    return bucket;
  }

  /**
   * The owner is the card's content element, read only after construction, injection and
   * postConstruct. This factory is handed to the list so it can create its own child operations.
   */
  public OperationList createPrefetchCardOperationsList(Card card) {
    PrefetchCardOperationList list = new PrefetchCardOperationList(card, this);
    _applicationGraph.inject(list);
    list.postConstruct();
    list.setOwner(card.getContentElement());
    return list;
  }
  
  /**
   * The only create method that skips both postConstruct and setOwner. The caller receives an
   * operation whose injected fields are filled but which has no owner.
   */
  public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
    DownloadAndParseArticlesJsonOperation operation = new DownloadAndParseArticlesJsonOperation();
    _applicationGraph.inject(operation);
    return operation;
  }

  /**
   * Both the bucket and the single check below receive this factory and _sharedResourceUtils. The
   * collection owns each of them.
   */
  public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection) {
    CollectionSharedResourceUpdateCheckOperationBucket operation = new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection);
    return operation;
  }

  public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection) {
    CollectionSharedResourceUpdateCheckOperation operation = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(collection);
    return operation;
  }

  /**
   * The shared-resource reference is the owner, and the collection goes only to the constructor.
   */
  public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> sharedResource, Collection collection) {
    SharedResourceUpdateCheckOperation operation = new SharedResourceUpdateCheckOperation(sharedResource, collection);
    _applicationGraph.inject(operation);
    operation.postConstruct();
    operation.setOwner(sharedResource);
    return operation;
  }
}
