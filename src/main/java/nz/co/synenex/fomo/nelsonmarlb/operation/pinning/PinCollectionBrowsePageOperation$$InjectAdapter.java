package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator;
import nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;

/**
 * A Class for Dagger injection of the PinCollectionBrowsePageOperation
 *
 * @generated
 */
@SuppressWarnings("ALL")
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation>
		implements MembersInjector<PinCollectionBrowsePageOperation> {
	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	public PinCollectionBrowsePageOperation$$InjectAdapter() {
		super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionBrowsePageOperation", false,
				PinCollectionBrowsePageOperation.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding(
				"nz.co.synenex.fomo.nelsonmarlb.glide.DpsSafeKeyGenerator",
				PinCollectionBrowsePageOperation.class,
				PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker
				.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager",
						PinCollectionBrowsePageOperation.class,
						PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader());
		supertype = (Binding<FileListDownloadOperation>) linker.requestBinding(
				"members/nz.co.synenex.fomo.nelsonmarlb.operation.FileListDownloadOperation",
				PinCollectionBrowsePageOperation.class,
				PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader(), false, true);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_safeKeyGenerator);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects the dependencies to all the members and its supertypes.
	 */
	@Override
	public void injectMembers(PinCollectionBrowsePageOperation object) {
		object._safeKeyGenerator = _safeKeyGenerator.get();
		object._purgeManager = _purgeManager.get();
		supertype.injectMembers(object);
	}
}
