/*
 * Links and performs member injection for CollectionRefreshOperation under Dagger 1. attach must
 * run first: it resolves the binding for the dependency helper and the members binding of
 * EntityRefreshOperation, and both fields stay null until then. getDependencies reports both to
 * the linker. injectMembers fills the subclass field and then hands the same object to the
 * parent's binding, so the inherited fields are set too.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;

/**
 * A {@code dagger.internal.Binding} implementation which injects the members of {@link CollectionRefreshOperation}.
 * 
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
    // The members/ prefix resolves to EntityRefreshOperation's member injector rather than to a
    // provider, so the parent adapter injects the inherited fields and no new object is created.
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    // This call comes after the subclass field is set, and it fills the same instance through the
    // parent's adapter.
    supertype.injectMembers(object);
  }
}
