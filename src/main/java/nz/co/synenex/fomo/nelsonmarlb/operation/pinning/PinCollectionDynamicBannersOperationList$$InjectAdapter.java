package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * A Class for Dagger injection of the PinCollectionDynamicBannersOperationList
 *
 * @generated
 */
@SuppressWarnings("ALL")
public final class PinCollectionDynamicBannersOperationList$$InjectAdapter
		extends
			Binding<PinCollectionDynamicBannersOperationList> implements
				MembersInjector<PinCollectionDynamicBannersOperationList> {
	private Binding<OperationFactory> _operationFactory;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<OperationList> supertype;

	public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
		super(
				null,
				"members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionDynamicBannersOperationList",
				false, PinCollectionDynamicBannersOperationList.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker
				.requestBinding(
						"nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory",
						PinCollectionDynamicBannersOperationList.class,
						PinCollectionDynamicBannersOperationList$$InjectAdapter.class
								.getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker
				.requestBinding(
						"nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils",
						PinCollectionDynamicBannersOperationList.class,
						PinCollectionDynamicBannersOperationList$$InjectAdapter.class
								.getClassLoader());
		supertype = (Binding<OperationList>) linker.requestBinding(
				"members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList",
				PinCollectionDynamicBannersOperationList.class,
				PinCollectionDynamicBannersOperationList$$InjectAdapter.class
						.getClassLoader(), false, true);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects the dependencies to all the members and its supertypes.
	 */
	@Override
	public void injectMembers(
			PinCollectionDynamicBannersOperationList object) {
		object._operationFactory = _operationFactory.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		supertype.injectMembers(object);
	}
}
