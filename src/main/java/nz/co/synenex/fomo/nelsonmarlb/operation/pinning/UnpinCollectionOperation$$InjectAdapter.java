/*
 * Fills the PurgeManager and PinUtils fields of an UnpinCollectionOperation from Dagger's graph,
 * then passes the instance to Operation's members binding so inherited fields are injected too.
 * attach resolves the three bindings, getDependencies reports them for graph checks, and
 * injectMembers reads them, so attach must come first.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;

/**
 * A Dagger Adapter for {@link nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperation}.
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation>
        implements MembersInjector<UnpinCollectionOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<PinUtils> _pinUtils;
    private Binding<Operation> supertype;

    public UnpinCollectionOperation$$InjectAdapter() {
        // A members-only key with the provider flag false: the operation is built with new from a
        // collection, and this adapter only fills its fields.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperation", false,
                UnpinCollectionOperation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager",
                        UnpinCollectionOperation.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils",
                        UnpinCollectionOperation.class, getClass().getClassLoader());
        // Requests Operation's members key, so the superclass's own injected fields are handled by
        // that binding rather than here.
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", UnpinCollectionOperation.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // None go into getBindings, because this adapter never provides an instance.
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(UnpinCollectionOperation object) {
        object._purgeManager = _purgeManager.get();
        object._pinUtils = _pinUtils.get();
        // Called after both subclass fields are set, so the superclass step sees them filled.
        supertype.injectMembers(object);
    }
}
