/*
 * Builds UpgradeHelper instances for the dependency injector and fills in their seven collaborator
 * fields. attach must run first. It asks the Linker for a binding for each dependency key and
 * keeps each one in a field. getDependencies then reports those bindings so the graph can link
 * them. Later, get or injectMembers reads each binding's value into the matching UpgradeHelper
 * field. Calling get or injectMembers before attach would dereference null binding fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
    implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsAppEvents> _appEvents;

  /**
   * Registers under both the provide key and the members key of UpgradeHelper, so this one adapter
   * serves requests for a new instance and requests to inject an existing one.
   */
  public UpgradeHelper$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper", "members/nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Each key is a fully qualified type name, requested with UpgradeHelper as the requirer and this
   * adapter's class loader. The unchecked casts depend on the Linker returning a binding of the
   * type named by the key.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    _appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
  }

  /**
   * All seven bindings go into injectMembersBindings and none into getBindings. This is because
   * get builds the object through the no-argument constructor, and every dependency arrives by
   * field assignment.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_appEvents);
  }

  /**
   * Creates the object with its no-argument constructor and then calls injectMembers, so both
   * entry points set exactly the same fields.
   */
  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns the fields directly, so they must be visible from this package. Each binding's get()
   * is called at injection time, in the order the fields are declared.
   */
  @Override
  public void injectMembers(UpgradeHelper object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._appEvents = _appEvents.get();
  }
}
