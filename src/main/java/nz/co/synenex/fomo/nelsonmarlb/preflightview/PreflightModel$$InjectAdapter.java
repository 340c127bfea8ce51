/*
 * Builds and fills PreflightModel objects for the Dagger object graph. The linker first calls
 * attach, which looks up one binding for each injected instance field by its type key.
 * getDependencies then reports those seven bindings as members-injection dependencies so the graph
 * can link them. After linking, get constructs a model and hands it to injectMembers, which copies
 * each binding's current value into the matching field, while the static SignalFactory field is
 * set by the separate static injection class.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Dagger binding that provides PreflightModel instances and injects their @Inject fields.
 */
@SuppressWarnings("all")
public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
  /**
   * Each field holds the binding for the PreflightModel field of the same name; all stay null
   * until attach runs, so get and injectMembers depend on linking having happened first.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PreferencesService> _preferencesService;

  public PreflightModel$$InjectAdapter() {
    // The first key is the provision key and the second the members-injection key; the true flag
    // makes the binding a singleton, in line with the @Singleton annotation on PreflightModel.
    super("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel", "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel", true, PreflightModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names PreflightModel as the class that needs the binding and resolves the key
    // with this adapter's class loader.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
    _amasParser = (Binding<AmasParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled because PreflightModel is built through its
    // no-argument constructor and needs nothing at construction time.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public PreflightModel get() {
    // The PreflightModel constructor also asks the application graph to inject it, so on this path
    // the fields are assigned once there and again by injectMembers.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightModel object) {
    // Values are read from the bindings at call time, so each call takes whatever instance each
    // dependency's binding supplies then.
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
    object._preferencesService = _preferencesService.get();
  }
}
