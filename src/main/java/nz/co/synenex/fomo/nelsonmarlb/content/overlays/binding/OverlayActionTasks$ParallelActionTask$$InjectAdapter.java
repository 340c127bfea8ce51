/*
 * Dagger 1 members-injection binding for ParallelActionTask that fills its single @Inject
 * BackgroundExecutor field. attach resolves the executor binding by class-name key,
 * getDependencies reports it as a members-injection dependency, and injectMembers assigns its
 * instance. attach has to run first so the binding is set.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // The "members/" key with no provide key means this binding only injects fields into an
    // existing task and is not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding.OverlayActionTasks.ParallelActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is the only dependency, and it goes in the members set because the task's constructor
    // takes no injected arguments.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
