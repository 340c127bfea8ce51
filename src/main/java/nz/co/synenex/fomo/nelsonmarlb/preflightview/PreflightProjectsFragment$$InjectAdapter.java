/*
 * Lets the object graph create and inject PreflightProjectsFragment. attach resolves the
 * ThreadUtils and PreflightModel bindings, getDependencies reports both as member-injection
 * dependencies, and injectMembers assigns them to the fragment's fields. get builds the fragment
 * with its no-arg constructor and injects it before returning, so a fragment taken from the graph
 * has both fields set. No supertype binding is requested, so fields declared on the fragment's
 * superclasses are not filled here.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements MembersInjector<PreflightProjectsFragment>, Provider<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter() {
    // Both keys are set, so the fragment can be provided as a type or injected as an existing
    // instance.
    super("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsFragment", "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }

  @Override
  public PreflightProjectsFragment get() {
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    object._threadUtils = _threadUtils.get();
    // Each value is read from its binding at injection time, which needs attach to have run first.
    object._preflightModel = _preflightModel.get();
  }

}
