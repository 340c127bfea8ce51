/*
 * Injects the PurchasingService field into DpsActivity instances for the Dagger object graph.
 * attach resolves the dependency's binding through the Linker, getDependencies reports it, and
 * injectMembers copies the binding's value into the activity's field, so attach must run before
 * injectMembers.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;

/**
 * A binding for members of {@code @Inject}-annotated fields and constructors.
 *
 */
public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // A null provide key makes this binding inject members only; it never constructs a
    // DpsActivity.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
