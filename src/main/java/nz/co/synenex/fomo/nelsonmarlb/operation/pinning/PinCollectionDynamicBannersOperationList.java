/*
 * Builds one operation item for each dynamic banner found in a collection's chunks, for use by the
 * inherited OperationList. Each item checks whether its banner needs work. If it does, the item
 * creates an update-and-download operation list through the injected factory and starts it.
 * Elements of any other content type produce no item.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

public class PinCollectionDynamicBannersOperationList extends OperationList
{
	@Inject
	SharedResourceUtils _sharedResourceUtils;

	@Inject
	OperationFactory	_operationFactory;
	
	private final Collection	_collection;

	public PinCollectionDynamicBannersOperationList(Collection collection)
	{
		_collection = collection;
	}

	/**
	 * An empty collection, or one without banners, yields an empty array.
	 */
	@Override
	protected OperationListItem[] getItems()
	{
		List<OperationListItem> itemList = new ArrayList<OperationListItem>();

		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();

			for (final CollectionElement collectionElement : collectionElements)
			{
				ContentElement contentElement = collectionElement.getContentElement();

				if (contentElement instanceof DynamicBanner)
				{
					final DynamicBanner banner = (DynamicBanner) contentElement;

					itemList.add(new OperationListItem()
					{
						@Override
						public boolean needsToPerformOperation()
						{
							// The checks run in order: not installed, manifest needing an update,
							// then any shared resource whose latest version is not installed. The
							// manifest's shared resources are read only after the first two checks
							// pass.
							if (!banner.isInstalled())
							{
								// Banner is not installed yet

								return true;
							}
							else if (_sharedResourceUtils.shouldUpdateManifestJson(banner))
							{
								// Manifest needs updating
								
								return true;
							}
							else
							{
								// Any shared resource whose latest version is missing requires the operation
								for (DynamicContentSharedResource sharedResourceRef : banner.getManifestJson().sharedResourcesMap.values())
								{
									if (!sharedResourceRef.getSharedResource().getLatest().isInstalled())
									{
										return true;
									}
								}
							}

							return false;
						}

						@Override
						public Operation<OperationProgress> submitOperation() throws Exception
						{
							Operation<OperationProgress> op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, collectionElement, banner, false);

							// Started before it is returned, so the caller receives an operation
							// that is already running.
							op.start();

							return op;
						}
					});
				}
			}
		}

		// Copies the list into an array in the same element order.
		OperationListItem[] items = new OperationListItem[itemList.size()];

		for (int i = 0; i < items.length; i++)
		{
			items[i] = itemList.get(i);
		}

		return items;
	}

	@Override
	public String getThreadDescription()
	{
		// The collection id identifies this operation's thread.
		return _collection.getId();
	}
}
