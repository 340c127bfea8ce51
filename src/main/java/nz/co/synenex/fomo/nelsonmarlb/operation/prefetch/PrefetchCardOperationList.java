/*
 * Prefetches a card's content in three ordered stages whose checks share state through mutable
 * fields. Stage 1 refreshes the card's element when it is a shell Collection and records whether
 * it was one. Stage 2 reads that flag and refreshes offers for shell Collections or Collections
 * that open to content. Stage 3 picks the child the reader would see first and either updates and
 * downloads it, if it is an Article whose manifests are not all ready, or refreshes it, if it is a
 * shell. When the whole list completes, triggerCompletion asks the operation manager for a
 * shared-resource update check on the related Collection.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.prefetch;

import java.io.FileNotFoundException;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationTaskType;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class PrefetchCardOperationList extends OperationList
{
    /**
     * Written by stage 1's check and read by stage 2's check; it stays false if the element is not
     * a Collection or stage 1 has not been checked yet.
     */
    private boolean _isShellCollection = false;
    /**
     * Set by stage 3's check and read by stage 3's submitOperation, so the check must run before
     * the submit or the submit dereferences null.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Set in stage 1's check and used only as a log tag by the later stages.
     */
    private String _cardElementName = null;
    private final Card _card;
    private final OperationFactory _operationFactory;
    /**
     * Captured once at construction and used as a prefix on every log line, so messages from one
     * list can be told apart.
     */
    private final int _hashCode;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory)
    {
        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem refreshShellCollection = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation()
            {
                boolean doTask = false;
                ContentElement element = _card.getContentElement();
                // The name is cached before the type test, so it is set even when the element is
                // not a Collection.
                _cardElementName = element.getName();

                // A non-Collection element leaves _isShellCollection at its earlier value, which
                // is false on first use.
                if (element instanceof Collection) {
                    _isShellCollection = element.isShell();
                    doTask = _isShellCollection;
                    if (!_isShellCollection) {
                        DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 1: Element is not a shell. Not refreshing.",
                            _hashCode, _cardElementName);
                    }
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH,
                        "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.",
                        _hashCode, _cardElementName, element.getClass().getSimpleName());
                }

                return doTask;
            }

            @Override
            public Operation<OperationProgress> submitOperation()
            throws Operation.DoubleStartException, FileNotFoundException
            {
                Operation<OperationProgress> op = null;
                DpsLog.v(DpsLogCategory.PREFETCH,
                    "%d(%s) Stage 1: Refreshing shell Collection \"%s\"",
                    _hashCode, _cardElementName, _cardElementName);

                op = _card.getContentElement().refresh();

                return op;
            }
        };

        // Stage 2 runs for any shell Collection; for a non-shell element it runs only when that
        // element is a Collection that opens to CONTENT_VIEW.
        OperationListItem refreshCollectionOffers = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean doTask = true;
                if (!_isShellCollection) {
                    ContentElement element = _card.getContentElement();
                    // For example, a non-shell Collection that opens to anything other than
                    // CONTENT_VIEW gives false here, and so does an Article.
                    doTask = element instanceof Collection && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;
                    if (!doTask) {
                        DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.",
                            _hashCode, _cardElementName);
                    }
                }

                return doTask;
            }

            @Override
            public Operation<OperationProgress> submitOperation()
            throws Operation.DoubleStartException, FileNotFoundException
            {
                Operation<OperationProgress> op = null;
                ContentElement<?> element = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH,
                    "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"",
                    _hashCode, _cardElementName, element.getName());

                op = element.refreshOffers();

                return op;
            }
        };

        OperationListItem prefetchVisibleChildElement = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean doTask = true;
                ContentElement cardContentElement = _card.getContentElement();
                // A Collection that opens to content shows its own first child, so the child comes
                // from its leading chunk; in every other case it is the card's own collection
                // element.
                if (cardContentElement instanceof Collection) {
                    Collection collection = (Collection) cardContentElement;
                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                        ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                        // A missing or empty leading chunk leaves no visible child, and stage 3
                        // then does nothing.
                        _visibleChildCollectionElement = (leadingChunk != null && !leadingChunk.isEmpty()) ?
                            leadingChunk.getViewableElement(0) :
                            null;
                    }
                    else {
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }

                }
                else {
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                if (_visibleChildCollectionElement != null) {
                    ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

                    if (visibleChildContentElement instanceof Article) {
                        Article article = (Article) visibleChildContentElement;
                        // The article is skipped only if it is not a shell, its manifest XML is
                        // downloaded and parsed, and every shared resource is ready; failing any
                        // of these keeps doTask true.
                        if (!article.isShell() && article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) && article.getManifest() != null) {
                            boolean sharedResourcesUpdated = true;
                            // Each shared resource is checked at its latest version, and the first
                            // one without a parsed manifest JSON or a downloaded JSON part stops
                            // the loop. An article with no shared resources passes.
                            for (DynamicContentSharedResource dynamicContentSharedResource : article.getSharedResources()) {
                                SharedResource sharedResource = (SharedResource) dynamicContentSharedResource.getSharedResource().getLatest();
                                if (sharedResource.getManifestJson() == null ||
                                    !sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                    sharedResourcesUpdated = false;
                                    break;
                                }
                            }
                            if (sharedResourcesUpdated) {
                                doTask = false;
                                DpsLog.v(DpsLogCategory.PREFETCH,
                                    "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"",
                                    _hashCode, _cardElementName, article.getName());
                            }
                        }
                    }
                    else if (!visibleChildContentElement.isShell()) {
                        // A child that is neither an Article nor a shell needs nothing here; a
                        // shell child of any type keeps doTask true and is refreshed.
                        doTask = false;
                        DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.",
                            _hashCode, _cardElementName, visibleChildContentElement.getClass().getSimpleName(), visibleChildContentElement.getName());
                    }
                }
                else {
                    // A null child can come from an empty leading chunk or from a card with no
                    // collection element.
                    doTask = false;
                    DpsLog.v(DpsLogCategory.PREFETCH,
                        "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.",
                        _hashCode, _cardElementName);
                }

                return doTask;
            }

            @Override
            public Operation<OperationProgress> submitOperation()
            throws Operation.DoubleStartException, FileNotFoundException
            {
                Operation<OperationProgress> op = null;

                // Relies on the field set by this item's needsToPerformOperation; the branch taken
                // matches the case that made that check return true.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                if (visibleChildContentElement instanceof Article) {
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH,
                        "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"",
                        _hashCode, _cardElementName, article.getName());
                    // The article is processed in the Collection that holds the visible element,
                    // which may differ from the card's own element.
                    op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(
                        _visibleChildCollectionElement.getCollection(),
                        _visibleChildCollectionElement, article, true);
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH,
                        "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".",
                        _hashCode, _cardElementName, visibleChildContentElement.getName());

                    op = visibleChildContentElement.refresh();
                }
                // Only stage 3 resumes its operation before returning it; stages 1 and 2 return
                // theirs as the element produced them.
                op.resume();

                return op;
            }
        };

        return new OperationListItem[] { refreshShellCollection, refreshCollectionOffers, prefetchVisibleChildElement };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void triggerCompletion()
    throws OperationException
    {
        // The base class runs first so that getState shows whether the list has just completed;
        // nothing is requested for any other state.
        super.triggerCompletion();

        if (getState() == OperationState.COMPLETED) {
            Collection sharedResourceCollection;
            ContentElement cardContentElement = _card.getContentElement();
            // The Collection chosen follows the same rule as stage 3: the card's own Collection if
            // it opens to content, otherwise the Collection that contains the card's element.
            if (cardContentElement instanceof Collection &&
                ((Collection) cardContentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                sharedResourceCollection = (Collection) cardContentElement;
            }
            else {
                // The card may have no collection element.
                CollectionElement cardCollectionElement = _card.getCollectionElement();
                sharedResourceCollection = cardCollectionElement != null ? cardCollectionElement.getCollection() : null;
            }

            // If no Collection is found, no update check is requested; the false argument is
            // passed unchanged to requestOperation.
            if (sharedResourceCollection != null) {
                _operationManager.requestOperation(
                    OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK,
                    sharedResourceCollection,
                    new CollectionSharedResourceUpdateCheckOperationCreator(sharedResourceCollection, _operationFactory),
                    false);
            }
        }
    }
}
