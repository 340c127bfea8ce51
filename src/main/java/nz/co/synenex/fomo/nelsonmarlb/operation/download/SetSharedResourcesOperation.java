/*
 * Fills a DynamicContent's shared-resource list from its parsed manifest, once. When the
 * SHARED_RESOURCE_OBJECTS part is not yet marked downloaded, it copies the manifest map's values
 * into a new list, marks the part and persists the content. Later runs see the mark and do
 * nothing.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import java.util.ArrayList;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;

public class SetSharedResourcesOperation extends Operation<OperationProgress>
{
	private final DynamicContent _dynamicContent;
	
	public SetSharedResourcesOperation (DynamicContent dynamicContent)
	{
		super(true);
		_isCancelable = true;
		_dynamicContent = dynamicContent;
	}

	@Override
	public void doWork () throws Throwable
	{
		if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS))
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());
			_dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
			// Marked after the list is set and before persist, so the saved record holds both the
			// list and the flag.
			_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			_dynamicContent.persist();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
		}
	}
	
	@Override
	public String getThreadDescription ()
	{
		return _dynamicContent.getId();
	}
}
