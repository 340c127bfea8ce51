/*
 * Builds CollectionDependencyHelper instances for Dagger 1 and fills their seven package-visible
 * @Inject fields. The linker first calls attach, which looks up one binding per dependency by its
 * fully qualified class name. getDependencies then reports those bindings, and get or
 * injectMembers copies an instance from each binding into the matching field. attach must run
 * before get or injectMembers, because until then every binding field is null and the first get()
 * call would throw.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.helpers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A {@code dagger.internal.Binding} implementation which uses Dagger to inject
 * instances of the {@code nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper} type.
 */
public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  /**
   * Each field holds the linked binding for the same-named field of the helper; none is set until
   * attach runs.
   */
  private Binding<EntitlementHelper> _entitlementHelper;
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The first key is the provision key and the second, prefixed with "members/", is the
    // members-injection key. The true flag marks the binding as a singleton, which matches the
    // @Singleton annotation on the helper.
    super("nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper", "members/nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  /**
   * Used internally link bindings/provides methods together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the dependency's class name, and the helper class is passed as the requester. The
    // adapter's class loader is handed over so the linker can find that dependency's own adapter.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into injectMembersBindings and none into getBindings, because the
    // helper takes every dependency through fields and its constructor has no parameters.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<CollectionDependencyHelper>}.
   */
  @Override
  public CollectionDependencyHelper get() {
    // The instance is created with the empty constructor, so its fields are null until
    // injectMembers fills them on the next line.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying the contract for {@code MembersInjector<CollectionDependencyHelper>}.
   */
  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Each field receives whatever its binding's get() returns, so a singleton dependency gives
    // the same shared object to every helper.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
