/*
 * Dagger 1 binding adapter that builds and field-injects EntitlementHelper. The linker calls
 * attach to resolve one binding per dependency, keyed by the dependency's class name.
 * getDependencies reports those seven bindings to the graph as members-injection dependencies. get
 * creates a helper with its no-argument constructor, and injectMembers then copies each binding's
 * current value into the matching package-visible field. attach must run before get or
 * injectMembers, because the binding fields start out null.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * A {@code Binding<EntitlementHelper>} implementation which:
 * <ul>
 * <li>Returns instances of {@code EntitlementHelper} from calls to
 * {@link Provider#get()}.
 * <li>Injects members on instances of {@code EntitlementHelper}.
 * </ul>
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper> implements MembersInjector<EntitlementHelper>, Provider<EntitlementHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PreferencesService> _preferencesService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

  /**
   * The first key is the provision key and the second is the members-injection key. The true flag
   * marks the binding as a singleton, so the graph hands out one shared helper, matching the
   * class's Singleton annotation.
   */
  public EntitlementHelper$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", "members/nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", true, EntitlementHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name with no qualifier. EntitlementHelper.class is
    // passed as the requesting type, and the adapter's own class loader is used to load the bound
    // type.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", EntitlementHelper.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", EntitlementHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", EntitlementHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", EntitlementHelper.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", EntitlementHelper.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", EntitlementHelper.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.VersionedEntityMimeTypes", EntitlementHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into getBindings. The constructor takes
    // no arguments, so every dependency arrives through field injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_versionedMimeTypes);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public EntitlementHelper get() {
    // The constructor runs while every injected field is still null, so nothing in it can use
    // them; they are filled only by the injectMembers call that follows.
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(EntitlementHelper object) {
    // Each get asks the linked binding for its value at injection time; a NullPointerException
    // results here if attach has not run.
    object._entitlementService = _entitlementService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._preferencesService = _preferencesService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
  }
}
