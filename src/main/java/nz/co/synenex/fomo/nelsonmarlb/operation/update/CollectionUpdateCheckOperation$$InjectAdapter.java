/*
 * Dagger members-injection binding for CollectionUpdateCheckOperation. attach resolves a binding
 * for CollectionDependencyHelper and one for the members of EntityUpdateCheckOperation.
 * getDependencies reports both as members-injection dependencies, and injectMembers sets _helper
 * and then lets the supertype binding fill the inherited fields. attach must run before
 * injectMembers, because until then both bindings are null.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.update;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation>
        implements MembersInjector<CollectionUpdateCheckOperation> {
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityUpdateCheckOperation> supertype;

    public CollectionUpdateCheckOperation$$InjectAdapter() {
        // The null first argument means this binding offers no provider of instances; it only
        // injects members under the members/ key.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker) {
        this._helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
        this.supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._helper);
        injectMembersBindings.add(this.supertype);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(CollectionUpdateCheckOperation object) {
        // Direct field assignment works because _helper is declared package-private in the
        // operation.
        object._helper = this._helper.get();
        this.supertype.injectMembers(object);
    }
}
