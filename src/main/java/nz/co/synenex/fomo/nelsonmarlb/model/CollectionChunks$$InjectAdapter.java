/*
 * Dagger binding that fills the eight @Inject instance fields of a CollectionChunks it is handed.
 * It never builds the object itself, because CollectionChunks is constructed with a Collection
 * argument. attach must run first: it asks the Linker for each dependency's binding.
 * getDependencies then reports all of them as members-injection dependencies, and injectMembers
 * copies each binding's current instance into the matching field. The static SignalFactory field
 * is handled separately by the static injection class.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  /**
   * One binding per injected field, all null until attach runs.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntitlementHelper> _entitlementHelper;

  public CollectionChunks$$InjectAdapter() {
    // The provide key is null and only the members key is given, so this binding injects fields
    // into an existing object rather than supplying one.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks", false, nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names CollectionChunks as the requesting class and uses this class's own loader
    // to resolve the key.
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members-injection set and none into getBindings, since fields are
    // filled only after construction.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(_entitlementHelper);
  }

  @Override
  public void injectMembers(nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks object) {
    // Requires attach to have run, otherwise every binding is still null; each get() hands over
    // whatever instance that binding supplies.
    object._entityFactory = _entityFactory.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
