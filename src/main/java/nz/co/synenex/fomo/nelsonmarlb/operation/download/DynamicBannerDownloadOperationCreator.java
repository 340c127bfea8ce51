/*
 * Builds, on each create call, a new update-and-download operation for one dynamic banner through
 * the factory, and keeps the removed handler attached only to the latest operation. Each create
 * call detaches the handler from the previous operation first, so repeated calls never leave one
 * handler on several operations.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal.Handler;

public class DynamicBannerDownloadOperationCreator implements OperationCreator
{
	/**
	 * Latest operation returned by create; while it is null, unregisterRemovedHandler has nothing
	 * to detach.
	 */
	private Operation _operation = null;

	private final Collection _collection;

	private final CollectionElement _collectionElement;

	private final DynamicBanner _banner;

	private final String _bannerName;

	private final Handler<Operation> _removedHandler;

	private final OperationFactory _operationFactory;

	public DynamicBannerDownloadOperationCreator(final Collection collection,
												 final CollectionElement collectionElement,
												 final DynamicBanner banner,
												 final Handler<Operation> removedHandler,
												 final OperationFactory operationFactory)
	{
		_collection = collection;
		_collectionElement = collectionElement;
		_banner = banner;
		// The name is read once here, so logging returns the name the banner had at construction.
		_bannerName = banner.getName();
		_removedHandler = removedHandler;
		_operationFactory = operationFactory;
	}

	public void unregisterRemovedHandler()
	{
		if (_operation != null)
		{
			_operation.getRemovedSignal().remove(_removedHandler);
		}
	}

	public Handler<Operation> getRemovedHandler()
	{
		return _removedHandler;
	}

	@Override
	public Operation create()
	{
		unregisterRemovedHandler();

		_operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);

		// The handler is attached after the previous one was detached.
		_operation.getRemovedSignal().add(_removedHandler);

		return _operation;
	}

	@Override
	public String getStringForLogging()
	{
		return _bannerName;
	}
}
