/*
 * Dagger members-injection binding for CollectionVisibilityCheckOperation. attach resolves a
 * binding for EntitlementService and one for the members of EntityUpdateCheckOperation.
 * getDependencies lists both as members-injection dependencies, and injectMembers sets
 * _entitlementService before delegating the inherited fields to the supertype binding. attach has
 * to run first, since both bindings stay null until it does.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;

public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation>
        implements MembersInjector<CollectionVisibilityCheckOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionVisibilityCheckOperation$$InjectAdapter() {
        // The null first argument means only members injection is offered under the members/ key,
        // not instance provision.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionVisibilityCheckOperation", false, CollectionVisibilityCheckOperation.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker) {
        this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
        this.supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation", CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this.supertype);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(CollectionVisibilityCheckOperation object) {
        // Direct assignment relies on _entitlementService being package-private in the operation.
        object._entitlementService = this._entitlementService.get();
        this.supertype.injectMembers(object);
    }
}
