/*
 * Does field injection for OperationProgressWheel. attach requests the ThreadUtils binding and a
 * members binding for the ProgressWheel superclass. injectMembers sets _threadUtils, then runs the
 * superclass binding, so ProgressWheel's own injected fields are filled as well. Both bindings are
 * reported to getDependencies, and attach must precede injection.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // Superclass members binding, used so that injecting the subclass also injects what
    // ProgressWheel declares.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }
}
