/*
 * Dagger binding that injects the purchasing and entitlement services into an existing
 * PurchaseOperation and then runs Operation's own member injection on it.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // No provider key is given, so this binding only injects the members of an instance that
    // already exists.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach must run before injectMembers, because the three binding fields stay null until the
    // linker resolves them.
    _purchasingService = (Binding<PurchasingService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies; none are needed for construction.
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    // Subclass fields are set first, then the Operation fields are injected through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}
