/*
 * Downloads a DynamicContent's manifest resources and parses its article and overlays xml on a
 * background executor, then applies the parse result to the content. startDownloads starts the
 * overlays and article xml downloads first, then every other resource in priority order. Each xml
 * success calls back into parseArticleAndOverlaysXmlIfNecessary, which queues the parse runnable
 * once both xml tasks have succeeded and creates a latch for it. doWork waits on that latch and
 * then either fails the operation with the captured exception or writes the parsed descriptor into
 * the content. Success records the downloaded parts and persists; failure sends a log event chosen
 * by content type.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ButtonOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HyperlinkOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImagePanOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageSequenceOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MultiStateOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScrollableFrameOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleReaderException;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTask;
import nz.co.synenex.fomo.nelsonmarlb.downloadmanager.DpsDownloadTaskStatus;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.StreamFactory;

/**
 * Download implementation used for Articles and DynamicBanners (all places that are download capable and use
 * DynamicContent as a base class under the hood but are NOT Collections)
 * <p>
 * Operation completes only once the article/overlay xml has been parsed and the manifest resources are downloaded.
 */
public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation {

    /*
     * Manifest resources that are not referenced by the parsed article or overlays.
     */
    private final HashMap<String, Resource> _resources = new HashMap<>();
    /**
     * Tasks for the article xml (indexHRef) and overlays xml (overlaysHRef). They stay null when
     * the resource is missing from the manifest, for Jupiter html articles, or when the assets
     * were already downloaded, and the parse gate treats null as nothing to wait for.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;

    /**
     * Created once, under the lock, just before the parse runnable is queued; null means no parse
     * was started and doWork skips the wait. volatile so the thread running doWork sees a value
     * set on a download callback thread.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    /**
     * Written by the parse runnable when parsing throws; doWork reads it only after the latch
     * await returns, and countDown/await order the write before that read.
     */
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * Result of a successful Jupiter or legacy parse. Stays null when the content was already
     * parsed or its manifest is an html index, in which case doWork at most flags an Article as
     * parsed.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;

    /**
     * Constructor-supplied helpers for building the xml file paths, opening them as streams and
     * parsing them.
     */
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    /**
     * Fixed at construction; when true, startDownloads does not split out the xml downloads, so
     * both task fields stay null and the parse gate opens on its first check.
     */
    private final boolean _isJupiterHtmlArticle;

    /**
     * The four injected fields are filled by the members-injection adapter after construction,
     * which then also injects the superclass members. _executor must be set before startDownloads
     * reaches the parse gate, and _loggingService before any failure or parse-error path runs.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    LoggingService _loggingService;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    /**
     * Runs on an executor thread. countDown sits in finally, so a parse exception is kept for
     * doWork to report instead of leaving doWork blocked on the latch.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                parseArticleAndOverlaysXml();
            } catch (Exception e) {
                _articleAndOverlaysXmlParseException = e;
            } finally {
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    public DynamicContentDownloadAndParseOperation(final DynamicContent dynamicContent, final Collection parentCollection,
                                                   final FileListDownloadOperation.DownloadTaskProgressListener listener,
                                                   final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
                                                   final SettingsService settingsService,
                                                   final FileUtils fileUtils,
                                                   final StreamFactory streamFactory, final ArticleXmlReader articleXmlReader,
                                                   final FolioXmlReader folioXmlReader, final ArticleViewUtils articleViewUtils) throws IOException {
        super(dynamicContent, parentCollection, listener, downloadManager, threadUtils, null, settingsService, true);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // _dynamicContent is set by the superclass constructor, so this check has to come after
        // the super call.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // Once pre-downloaded assets are recorded, no resource download is started. Both task
        // fields are still null, so the gate opens at once and only the parse runs, and only if
        // the content is not yet parsed.
        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS)) {

            parseArticleAndOverlaysXmlIfNecessary();

        } else {

            final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

            // If the manifest has no resource collection, nothing is downloaded and no parse is
            // queued here.
            final java.util.Collection<Resource> resources = manifest.resources.values();
            if (resources != null) {

                // The queue orders resources by their natural ordering, and each poll returns the
                // highest-priority one left. The xml resources are removed from it below so they
                // are not downloaded a second time.
                final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

                /*
                 * The overlays xml download is started before the article xml download.
                 */

                if (!_isJupiterHtmlArticle) {
                    // Article and overlays xml are not fetched separately for jupiter html articles.
                    final Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    // A manifest with no entry for overlaysHRef leaves the task null, so the parse
                    // does not wait for an overlays download.
                    if (overlaysXmlResource != null) {
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
                    }

                    final Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
                    }
                }

                // If an xml download is still running, the gate stays closed and
                // onDownloadTaskSuccess retries it later. This check also catches an xml download
                // that succeeded before its task field was assigned, when the callback could not
                // yet match the task. With no xml tasks, the parse is queued now and runs
                // alongside the remaining downloads.
                parseArticleAndOverlaysXmlIfNecessary();

                // Start all other downloads in order of their priority.

                Resource resource = prioritizedResources.poll();
                // Drains the queue, so downloads are requested strictly in priority order after
                // the two xml files.
                while (resource != null) {
                    prepareAndStartDownload(resource, true, false);
                    resource = prioritizedResources.poll();
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable {
        // The wait below happens only when the superclass work leaves the state COMPLETED or
        // ACTIVE; any other state returns without checking the parse.
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
        super.doWork();
        switch (getState()) {
            case COMPLETED:
            case ACTIVE:
                // Ensure the article parsing process has completed, and if not, halt in work loop to wait for
                // its completion.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // Blocks this worker until the runnable's finally block counts down, so the
                    // operation cannot report finished while parsing is still running.
                    _articleAndOverlaysXmlParseLatch.await();

                    // A parse exception turns an otherwise successful download into FAILED, and
                    // that exception is passed on as the cause.
                    if (_articleAndOverlaysXmlParseException != null) {
                        final Exception e = _articleAndOverlaysXmlParseException;
                        setState(OperationState.FAILED, e);
                    } else if (!_dynamicContent.isParsed()) {
                        // The descriptor is applied only while the content is still unparsed, so
                        // an already-parsed content is not overwritten.
                        if (_parsedDescriptor != null) {
                            _dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
                        } else {
                            // A parse that produces no descriptor and no error comes from the html
                            // index branch. Only an Article is then flagged as parsed; other
                            // content types stay unparsed.
                            if (_dynamicContent instanceof Article) {
                                ((Article) _dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * cancel, pause and resume only log and then delegate. A parse runnable already queued is not
     * stopped, and it still counts the latch down when it ends.
     */
    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable {
        // Writes and persists only when these parts are not already recorded, so a re-run over
        // downloaded content does not persist again.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _dynamicContent.persist();
        }
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    @Override
    protected void onOperationFailure() {
        // The same text goes to the local warning log and, as the event message, to the logging
        // service. Articles and DynamicBanners each have their own client event; any other type
        // only logs an error locally.
        final String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorMessage)
                    .send();
        } else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorMessage)
                    .send();
        } else {
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    /**
     * The content id serves as the worker thread's description.
     */
    @Override
    public String getThreadDescription() {
        return _dynamicContentId;
    }

    private void parseArticleAndOverlaysXmlIfNecessary() {
        /*
         * Starts the parse once, after both xml downloads (if any) have succeeded.
         * The latch is used in doWork to ensure parsing has completed before sending finish status for the operation
         */

        if (!_dynamicContent.isParsed()) {
            // The startDownloads thread and download callbacks can both reach this block. Locking
            // keeps two callers from both seeing a null latch and queuing two parses.
            synchronized (this) {
                // Example: the overlays task succeeds first while the article task is still
                // running, so the gate stays closed. When the article task succeeds, both tasks
                // show SUCCEEDED, the latch is created and the parse is queued. Any later call
                // finds the latch set and does nothing.
                if (_articleAndOverlaysXmlParseLatch == null && (_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)
                        && (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);

                }

            }
        }
    }

    /**
     * Picks one of three paths for unparsed content: legacy folio, html index (nothing to parse)
     * or Jupiter. Exceptions from the legacy and Jupiter paths propagate to the runnable.
     */
    private void parseArticleAndOverlaysXml() throws Exception {
        final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        if (!_dynamicContent.isParsed()) {

            // Legacy folio articles are read from a fixed Folio.xml file under the content root
            // using FolioXmlReader.
            if ((_dynamicContent instanceof Article) && ((Article) _dynamicContent).isLegacyFolioFormat()) {

                parseLegacyFolioFormat();

            } else if (manifest != null && manifest.isHtmlIndexType()) {

                // Html index manifests have no article or overlay xml to parse.

            } else {


                // Jupiter format
                try {
                    // Only Jupiter parse failures are reported to the logging service, with an
                    // xmlParse error type chosen by content type.
                    parseJupiterArticleFormat();
                } catch (Exception e) {

                    if (_dynamicContent instanceof Article) {
                        _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing Article or Overlay xml file")
                                .send();
                    } else if (_dynamicContent instanceof DynamicBanner) {
                        _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing DynamicBanner or Overlay xml file")
                                .send();
                    } else {
                        DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
                    }

                    // Rethrown so the runnable records it and doWork marks the operation FAILED.
                    throw e;
                }

            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(final DpsDownloadTask task) {
        // Tasks are compared by reference, so success of any other resource download never
        // triggers the parse check.
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask) {
            // An xml download finished: the parse may now be able to start.
            parseArticleAndOverlaysXmlIfNecessary();

        }
    }

    private void parseJupiterArticleFormat() throws Exception {

        final File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);

        final DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // Paths are the root's absolute path, a separator and the manifest href; for example, root
        // /data/a and indexHRef index.xml give /data/a/index.xml.
        final File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        InputStream isOverlayXml = null;
        // The overlays file is optional; with no overlaysHRef the reader receives a null overlay
        // stream.
        final File overlayXmlFile = manifest.overlaysHRef == null ? null : _fileUtils.createFile(root.getAbsolutePath()
                + File.separatorChar + manifest.overlaysHRef);

        if (overlayXmlFile != null) {
            isOverlayXml = _streamFactory.createFileInputStream(overlayXmlFile);
        }

        ArticleDescriptor articleDescriptor;
        articleDescriptor = _articleXmlReader.readArticleXml((Article) _dynamicContent, isArticleXml, isOverlayXml, root, false);

        // keep track of all remote resources that still need downloads
        _resources.putAll(manifest.resources);

        // Starts from every manifest resource and strips those the parsed tiles and overlays
        // reference. For example, if the manifest holds a.jpg, b.jpg and c.mp4 and the article
        // uses a.jpg as tile content and c.mp4 as a video source, only b.jpg is left. Removal
        // matches only when an asset source string equals a manifest key exactly.
        removeManifestAssetsFromResourceSet(articleDescriptor);

        // The leftover resources are stored on the manifest as its shared resources, as an array
        // snapshot of the map's current values.
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

        // The flag is set before the volatile publish, so doWork sees a descriptor that is already
        // marked parsed.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {

        final File root = _dynamicContent.getRoot();
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);
        // Legacy content always uses this one fixed file name under the root, whatever the
        // manifest says.
        final String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        final File articleXmlFile = _fileUtils.createFile(articleFilePath);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        final ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;
        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Remove resources used by the article/overlays from the list of assets still remaining to download.
     */
    private void removeManifestAssetsFromResourceSet(final ArticleDescriptor parsedArticleDesc) {
        // Each tile contributes its browse thumbnail and its content asset; null tiles or overlays
        // lists are skipped.
        if (parsedArticleDesc.tiles != null) {
            for (final Tile tile : parsedArticleDesc.tiles) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }

        if (parsedArticleDesc.overlays != null) {
            for (final Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Recurses into MultiStateOverlay state children and ScrollableFrameOverlay children, to any
     * depth. Overlay types not handled here leave their resources in the shared set.
     */
    private void removeOverlaySourcesFromResourceSet(final Overlay overlay) {
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            final MultiStateOverlay mso = (MultiStateOverlay) overlay;
            for (final MultiStateOverlay.State state : mso.states.values()) {
                for (final Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            final ButtonOverlay bo = (ButtonOverlay) overlay;
            removeAssetFromResourceSet(bo.downAsset);
            removeAssetFromResourceSet(bo.normalAsset);
            removeAssetFromResourceSet(bo.selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            final ScrollableFrameOverlay sfo = (ScrollableFrameOverlay) overlay;
            for (final Overlay scrollChild : sfo.children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        } else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        } else if (overlay instanceof AudioOverlay) {
            final AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is ignored; each asset's source is removed through removeSourceFromResourceSet,
     * which ignores null sources.
     */
    private void removeAssetListFromResourceSet(final List<Asset> assets) {
        if (assets != null) {
            for (final Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    /**
     * A null asset is ignored, so optional asset fields such as a missing thumbnail are safe to
     * pass.
     */
    private void removeAssetFromResourceSet(final Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * Removal is by key; a source that is not in the map is a no-op, so assets used more than once
     * cause no error.
     */
    private void removeSourceFromResourceSet(final String source) {
        if (source != null) {
            _resources.remove(source);
        }
    }
}
