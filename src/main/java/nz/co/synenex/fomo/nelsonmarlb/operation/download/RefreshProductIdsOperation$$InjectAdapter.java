/*
 * Wires RefreshProductIdsOperation's injected fields for Dagger's runtime linker. attach resolves
 * one binding per dependency plus the members binding of the Operation superclass, and
 * getDependencies reports them all as members-injection dependencies. injectMembers copies each
 * binding's current value into the matching field, then delegates to the superclass binding.
 * attach has to run before injectMembers, because until then every binding field is null. The
 * adapter never constructs the operation: callers create it with an Article and then pass it in
 * for field injection.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

/**
 * A representation of RefreshProductIdsOperation's dependencies with Dagger.
 *
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // The null provide key means this binding can only inject members of an existing instance and
    // cannot supply new ones; false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", RefreshProductIdsOperation.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own injected fields are filled by
    // that binding and need not be listed here.
    supertype = (Binding<Operation>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into the members set and getBindings stays untouched, because the operation
    // is built by its constructor and not by injection.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entitlementHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    object._entityParser = _entityParser.get();
    object._entitlementHelper = _entitlementHelper.get();
    // Superclass fields are injected last, after this class's five fields have been set.
    supertype.injectMembers(object);
  }

}
