/*
 * Fills the two injected fields of a RefreshEntitlementsOperation from the object graph, then
 * hands the same object to the Operation members binding. The linker calls attach first to resolve
 * the three bindings. getDependencies reports all three as members dependencies. injectMembers
 * then reads them, so calling it before attach would dereference null bindings.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // The null provide key means this binding only injects into an operation built elsewhere with
    // its element; it never constructs one.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    // Passing false lets the Operation binding resolve even when Operation has no injected fields
    // of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }
}
