/*
 * Does field injection for OperationProgressBar. attach requests the ThreadUtils binding from the
 * linker, getDependencies lists it for members injection, and injectMembers sets the bar's
 * _threadUtils field from it. attach has to come first, since _threadUtils is null until it runs.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // Members-only key, not a singleton, required by OperationProgressBar.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
