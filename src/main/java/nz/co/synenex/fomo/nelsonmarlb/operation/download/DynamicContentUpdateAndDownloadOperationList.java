/*
 * Builds a two-step operation list for one piece of dynamic content: first an update of its
 * metadata, then a download and parse of its files. Each item answers needsToPerformOperation from
 * the content's state and the injected ArticleViewUtils. Its submitOperation asks the injected
 * OperationFactory for the operation, starts it and returns it. The constructor values are read
 * only inside these two items. The injected fields must be set by the members injector before any
 * item is checked or submitted, since both items dereference them.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

/**
 * Operation that encapsulates the content download, including refresh metadata, and parse.
 */
public class DynamicContentUpdateAndDownloadOperationList extends OperationList {

  @Inject
  ArticleViewUtils _articleViewUtils;

  @Inject
  OperationFactory _operationFactory;

  private final Collection _collection;

  private final CollectionElement _collectionElement;

  private final DynamicContent _dynamicContent;

  /**
   * When true, the download step skips content the user is not entitled to, and the flag is also
   * passed on to the factory.
   */
  private final boolean _isPrefetch;

  public DynamicContentUpdateAndDownloadOperationList(final Collection collection,
      final CollectionElement collectionElement, final DynamicContent dynamicContent,
      final boolean isPrefetch) {

    _collection = collection;
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    _isPrefetch = isPrefetch;
  }

  @Override
  protected OperationListItem[] getItems() {
    final OperationListItem update = new OperationListItem() {

      @Override
      public boolean needsToPerformOperation() {
        // Because && binds tighter than ||, a shell always needs an update. A non-shell needs one
        // only if it is an Article that ArticleViewUtils flags for this collection, and any other
        // non-shell type skips the step.
        return _dynamicContent.isShell()
            || _dynamicContent instanceof Article
            && _articleViewUtils.needsUpdateOperation((Article) _dynamicContent, _collection);
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
          FileNotFoundException {

        final Operation<OperationProgress> op =
            _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent,
                _collection);
        // The operation is started here before it is returned to the caller.
        op.start();
        return op;
      }

    };

    final OperationListItem downloadAndParse = new OperationListItem() {

      @Override
      public boolean needsToPerformOperation() {
        // A prefetch never downloads unentitled content, even when that content is not installed
        // or not parsed.
        if (_isPrefetch && !_dynamicContent.isEntitled()) {
          return false;
        }
        // Missing files or an unparsed state are enough on their own, so shared resources are not
        // examined in that case.
        if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
          return true;
        }

        // TODO: Should we also enqueue update operations for shared resources?
        final List<DynamicContentSharedResource> contentSharedResources =
            _dynamicContent.getSharedResources();
        // A resource needs work if it wants an automatic update or its current version is not
        // installed. An empty list falls through to false.
        for (final DynamicContentSharedResource contentSharedResource : contentSharedResources) {
          if (contentSharedResource.getSharedResource().shouldTryAutoUpdate()
              || !((SharedResource) contentSharedResource.getSharedResource().getCurrent())
                  .isInstalled()) {
            return true;
          }
        }
        return false;
      }

      @Override
      public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
          FileNotFoundException {

        final Operation<OperationProgress> op =
            _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent,
                _collectionElement, _isPrefetch);
        op.start();
        return op;
      }

    };
    return new OperationListItem[] { update, downloadAndParse };
  }

}
