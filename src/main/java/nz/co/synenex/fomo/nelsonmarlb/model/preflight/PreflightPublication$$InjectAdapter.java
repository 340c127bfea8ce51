package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor;

/**
 * A members-injection binding for
 * <code>nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication</code>.
 * <p>
 * Members injection may be used with any {@link MembersInjector}. This binding
 * injects the fields annotated with {@code @Inject}.
 *
 * @see dagger.internal.ModuleAdapter#getBindingsByKey Linking with module bindings
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication> implements MembersInjector<PreflightPublication> {
  /**
   * One binding per injected instance field. The static SignalFactory is handled by
   * PreflightPublication$$StaticInjection.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public PreflightPublication$$InjectAdapter() {
    // The provider key is null, so this binding can only inject members; PreflightPublication is
    // never constructed by the graph, and init() injects it by hand.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication", false, PreflightPublication.class);
  }

  /**
   * {@inheritDoc}
   * <p>
   * This method is invoked on all bindings for the class.
   */
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", PreflightPublication.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", PreflightPublication.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   * <p>
   * This method is invoked on all bindings for the class.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four fields are member dependencies, and each must be bound in the graph for linking to
    // succeed.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(PreflightPublication object) {
    // Assigns all fields, including _settingsService, which the constructor reads straight after
    // init().
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }
}
