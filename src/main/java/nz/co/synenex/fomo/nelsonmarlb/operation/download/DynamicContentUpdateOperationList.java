/*
 * Builds the ordered metadata refresh steps for one piece of dynamic content. Every content type
 * gets a refresh of its own metadata. An Article also gets a synchronous collection entitlement
 * refresh, a product id refresh and an article entitlement refresh, in that order. Each item's
 * needsToPerformOperation defers to the injected ArticleViewUtils. Each submitOperation logs under
 * ARTICLE_UPDATE and returns the operation handed back by the model object's refresh method.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.FileNotFoundException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Operation that performs an update of the dynamicContent metadata.
 */
public class DynamicContentUpdateOperationList extends OperationList {

  @Inject
  ArticleViewUtils _articleViewUtils;

  private final Collection _collection;

  private final DynamicContent _dynamicContent;

  public DynamicContentUpdateOperationList(final DynamicContent dynamicContent, final Collection collection) {
    _collection = collection;
    _dynamicContent = dynamicContent;
  }

  @Override
  protected OperationListItem[] getItems() {
    final OperationListItem refresh = new OperationListItem() {
      @Override
      public boolean needsToPerformOperation() {
        return _articleViewUtils.needsRefresh(_dynamicContent);
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
          FileNotFoundException {

        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s",
            _dynamicContent.getId());
        // No start() call is made here, unlike the items in
        // DynamicContentUpdateAndDownloadOperationList; the returned operation is whatever
        // refresh() produced.
        return _dynamicContent.refresh();
      }
    };

    final OperationListItem[] items;
    // Only Articles get the three extra items, because those items cast the content to Article or
    // test it as one.
    if (!(_dynamicContent instanceof Article)) {
      items = new OperationListItem[] { refresh };
    } else {

      final OperationListItem refreshCollectionEntitlements = new OperationListItem() {

        @Override
        public boolean needsToPerformOperation() {
          // Asks whether the collection's entitlements must be refreshed synchronously for this
          // particular article.
          return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection,
              (Article) _dynamicContent);
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
            FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
              "Synchronously updating collection entitlements for %s", _collection.getId());
          return _collection.refreshEntitlements();
        }
      };

      final OperationListItem refreshArticleProductIds = new OperationListItem() {

        @Override
        public boolean isFailureTerminal() {
          // Marks a failed product id refresh as not terminal; the other three items keep the
          // default.
          return false;
        }

        @Override
        public boolean needsToPerformOperation() {
          // Both the collection and the content must need an entitlement refresh; if either is
          // current, this step is skipped. The next item tests the same condition.
          return _articleViewUtils.needsEntitlementRefresh(_collection)
              && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
            FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
              "Synchronously updating article product ids for %s", _dynamicContent.getId());
          return ((Article) _dynamicContent).refreshProductIds();
        }
      };

      final OperationListItem refreshArticleEntitlements = new OperationListItem() {

        @Override
        public boolean needsToPerformOperation() {
          return _articleViewUtils.needsEntitlementRefresh(_collection)
              && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
        }

        @Override
        public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
            FileNotFoundException {
          DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
          // Calls refreshEntitlements on the content itself, not through the Article cast used for
          // product ids.
          return _dynamicContent.refreshEntitlements();
        }
      };

      items = new OperationListItem[] { refresh, refreshCollectionEntitlements,
          refreshArticleProductIds, refreshArticleEntitlements };
    }
    return items;
  }

  @Override
  public String getThreadDescription() {
    // Returns the content id as the description of the thread running this list.
    return _dynamicContent.getId();
  }

}
