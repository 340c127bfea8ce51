/*
 * Injects the entitlement service into a RefreshOffersOperation, then passes the object on to the
 * Operation members binding. attach must resolve both bindings before injectMembers reads them.
 * getDependencies lists them only as members dependencies because this adapter never constructs
 * the operation, which matches the null provide key in its constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;

public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    // The trailing false lets the Operation members binding resolve even if Operation declares no
    // injected fields.
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
