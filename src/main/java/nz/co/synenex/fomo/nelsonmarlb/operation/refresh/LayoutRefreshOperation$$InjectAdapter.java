/*
 * Performs Dagger 1 member injection for LayoutRefreshOperation. attach resolves bindings for the
 * entity factory, the background executor and the EntityRefreshOperation members binding.
 * injectMembers sets the two layout fields and then lets the parent adapter fill the inherited
 * services, so one object ends up fully injected.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A {@code dagger.internal.Binding} implementation which injects the members of {@link LayoutRefreshOperation}.
 * 
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LayoutRefreshOperation object) {
    // LayoutRefreshOperation declares its own _entityFactory, which hides the parent's field of
    // the same name. This line sets the subclass copy, and the parent adapter sets the other one.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    // This works only after attach has run, because supertype is null until then.
    supertype.injectMembers(object);
  }
}
