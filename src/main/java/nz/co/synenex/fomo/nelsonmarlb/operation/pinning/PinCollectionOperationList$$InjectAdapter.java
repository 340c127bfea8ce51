/*
 * Fills the four dependency fields of a PinCollectionOperationList from Dagger's object graph,
 * then passes the same instance to the members binding of its OperationList superclass so that
 * inherited fields are filled too. The linker first calls attach, which looks up one binding per
 * field plus the superclass binding. getDependencies reports those five bindings for graph checks.
 * injectMembers then reads a value from each binding. attach must run before injectMembers,
 * because every binding field is null until it does.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;

/**
 * A Dagger Adapter for {@link nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList}.
 */
public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList>
        implements MembersInjector<PinCollectionOperationList> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<PinUtils> _pinUtils;
    private Binding<PinManager> _pinManager;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<OperationList> supertype;

    public PinCollectionOperationList$$InjectAdapter() {
        // The key starts with "members/" and the provider flag is false, so this binding only
        // injects an instance built elsewhere with new; it cannot build one, since the constructor
        // takes a collection element, a collection and a flag.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList", false,
                PinCollectionOperationList.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>)
                linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory",
                        PinCollectionOperationList.class, getClass().getClassLoader());
        _pinUtils = (Binding<PinUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils",
                        PinCollectionOperationList.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager",
                        PinCollectionOperationList.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils",
                        PinCollectionOperationList.class, getClass().getClassLoader());
        // Asks for the superclass's members key rather than a type key, so it is used only through
        // injectMembers to fill fields that OperationList itself declares.
        supertype = (Binding<OperationList>) linker.requestBinding(
                "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList", PinCollectionOperationList.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members-injection set and none into getBindings, because
        // this adapter never provides an instance of its own.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_pinUtils);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(PinCollectionOperationList object) {
        object._operationFactory = _operationFactory.get();
        object._pinUtils = _pinUtils.get();
        object._pinManager = _pinManager.get();
        object._databaseUtils = _databaseUtils.get();

        // Runs after the four subclass fields are set, so superclass injection receives an object
        // whose own dependencies are already in place.
        supertype.injectMembers(object);
    }
}
