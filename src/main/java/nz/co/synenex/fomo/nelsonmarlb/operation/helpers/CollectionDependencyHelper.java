/*
 * Brings a collection descriptor up to date before the collection is used: its elements, its
 * layout and, optionally, its restricted-content visibility. updateDependencies either persists a
 * layout the descriptor already carries or starts two background tasks, one fetching elements over
 * HTTP and one resolving and refreshing the layout. A third task can ask the entitlement service
 * about visibility. A CountDownLatch makes the caller wait for every task, and AtomicReferences
 * carry their results and any failure back to the calling thread. Only after that are the results
 * written into the descriptor, and a top-level collection additionally gets its first viewable
 * entity refreshed.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.helpers;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.ContentVisibilityResponse;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

import okhttp3.ResponseBody;

/**
 * One shared instance serves all callers; per-call state lives only in locals, so concurrent
 * updateDependencies calls do not share results.
 */
@Singleton
public class CollectionDependencyHelper {

    @Inject
    EntitlementHelper _entitlementHelper;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;

    @Inject
    public CollectionDependencyHelper() { }

    /**
     * Update Elements / layout / card_templates for a Collection. (ie. check for restricted content)
     * @param isTopLevelCollection true if this is a TLC. Does some additional TLC updating
     * @param shouldCheckForContentVisibility true if there is some restricted content to resolve
     */
    public void updateDependencies(
            final CollectionDescriptor desc,
            final Collection collection,
            boolean isTopLevelCollection,
            boolean shouldCheckForContentVisibility)
            throws Exception {

        // Background fetching is only needed when either elements or layout is missing from the
        // descriptor.
        boolean shouldCheckForElementsAndLayout;
        if (desc.elements != null && desc.layout != null) {
            desc.isShell = false;
            shouldCheckForElementsAndLayout = false;

            // Card templates are copied into the layout descriptor before getOrCreateLayout, so
            // the persisted layout includes them.
            if (desc.cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }

            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        } else {
            shouldCheckForElementsAndLayout = true;
        }

        // state will be either 0, 1, 2, 3
        CountDownLatch latch = new CountDownLatch(
                (shouldCheckForContentVisibility? 1 : 0) +
                (shouldCheckForElementsAndLayout? 2 : 0));
        // These references move results from the worker threads to the caller. If several tasks
        // fail, each set overwrites the last, so only one exception is ever rethrown.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<>();
        final AtomicReference<Exception> exception = new AtomicReference<>();

        if (shouldCheckForElementsAndLayout) {
            // This throws before any task is submitted, so the latch is never awaited on this
            // path.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }

            // A missing link makes its task skip all work and just count down, leaving the
            // matching descriptor part unchanged.
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        if (elementsLink != null) {
                            String url = _settingsService.createDeliveryUrl(elementsLink.href);
                            String mimetype = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                            EntitlementHelper.TokenResponse tokenResponse =
                                    _entitlementHelper.performMetadataHttpRequest(url, collection, mimetype);

                            // The body is closed in the finally block whether parsing succeeds or
                            // fails.
                            ResponseBody body = tokenResponse.response.body();
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // A response counts as valid only when it is successful and its
                                // content type matches the view-elements mime type. Otherwise the
                                // HTTP status code is recorded, for example "Invalid Server
                                // Response: 404".
                                if (tokenResponse.response.isSuccessful() &&
                                        _httpUtils.isContentTypeValid(tokenResponse.response, mimetype))
                                {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                } else {
                                    exception.set(new Exception("Elements update failed",
                                            new Exception("Invalid Server Response: " + tokenResponse.response.code())));
                                }
                            } finally {
                                if (body != null) {
                                    body.close();
                                }
                            }
                        }
                    } catch (IOException | EntityDeliveryServiceParserException | DistributionException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        // The count-down sits in finally, so even an unchecked exception from this
                        // task releases the waiting caller.
                        latch.countDown();
                    }
                }
            });

            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {
                            // Here desc is the layout descriptor built from the link, and it hides
                            // the collection descriptor of the outer method.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);

                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try {
                                // A persist failure is recorded, but the task still goes on to
                                // refresh a shell layout.
                                layout.persist();
                            } catch (SQLException e) {
                                exception.set(e);
                            }

                            // A shell layout is refreshed and waited on inside this worker thread.
                            // Any final state other than COMPLETED is stored as a failure.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        if (shouldCheckForContentVisibility) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // The stored result is null when the descriptor has no restricted map; the
                        // null check after the latch then leaves desc.contentVisibilityResponse
                        // unchanged.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // This blocks until every submitted task has counted down. If the thread is interrupted,
        // InterruptedException leaves through the method's throws clause.
        latch.await();

        // Any task failure aborts the whole update before desc is changed, so neither fetched
        // elements nor the visibility response are applied.
        if (exception.get() != null) {
            throw exception.get();
        }

        // When no elements were fetched, for example because the elements link was missing, the
        // descriptor keeps its existing elements.
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }

        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }

        // The top-level step runs last because it reads desc.elements, which may only just have
        // been filled above.
        if (isTopLevelCollection) {
            updateTLCDependencies(desc);
        }
    }

    /**
     * Returns null instead of calling the service when there is no restricted map.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        return (desc.restrictedCollectionMap != null) ?
                _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null;
    }

    private void updateTLCDependencies(CollectionDescriptor desc) throws Exception {
        // A missing elements descriptor also ends up here as null, so the top-level collection
        // fails with this message.
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        if (cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        // Only a shell entity is refreshed, and it is refreshed synchronously. Interruption, a
        // failed start and any non-COMPLETED end state are each turned into an exception with its
        // own message.
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {
            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }

    // Finds the first element in a collection that is either a collection or an article
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        // Both a null descriptor and a list holding no collection or article return null. For the
        // list [other, article, collection], the article is returned.
        if (elementsDescriptor != null) {
            for (ContentDescriptor descriptor : elementsDescriptor.elements) {
                if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }

        return null;
    }
}
