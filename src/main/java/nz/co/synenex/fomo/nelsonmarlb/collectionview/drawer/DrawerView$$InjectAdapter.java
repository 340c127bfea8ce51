package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.internal.Binding<DrawerView>} implementation
 * which injects the members of
 * {@code nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView}.
 * This binding also acts as a
 * {@code dagger.MembersInjector<DrawerView>}.
 * Note this binding only injects the members listed directly in
 * {@code DrawerView}'s source code; it does not inject members defined
 * on its superclasses.
 *
 * <p>This binding does field injection by:
 * <ul>
 * <li>injecting the {@code @Inject} fields of {@code DrawerView}.
 * </ul>
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView>
        implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<EntitlementHelper> _entitlementHelper;

  /**
   * Creates a new binding to inject
   * the members of {@code DrawerView}.
   */
  public DrawerView$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields; it never
    // constructs a DrawerView.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  /**
   * Links this binding with other bindings.
   *
   * @param linker the binding linker used to link this binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must be the fully qualified name of the dependency type, or linking fails for that
    // type.
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", DrawerView.class, getClass().getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper", DrawerView.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding to {@code injectMembersBindings}.
   *
   * @param getBindings a non-null, modifiable set.
   * @param injectMembersBindings a non-null, modifiable set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are added as member bindings, since none is passed to a constructor.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * Injects the {@code @Inject} fields of {@code object}.
   *
   * @param object the object which has its members injected; must not be null.
   */
  @Override
  public void injectMembers(DrawerView object) {
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._entitlementHelper = _entitlementHelper.get();
  }
}
