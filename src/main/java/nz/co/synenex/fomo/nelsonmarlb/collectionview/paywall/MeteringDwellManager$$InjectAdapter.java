/*
 * Wires the eight injected fields of MeteringDwellManager through Dagger's runtime Linker. attach
 * must run first: it asks the Linker for one binding per field type, keyed by the type's fully
 * qualified name and resolved with this adapter's class loader. injectMembers then copies each
 * binding's value into the matching package-private field. getDependencies reports the same eight
 * bindings so the graph can link and check them. The adapter only injects members and never
 * constructs a MeteringDwellManager, as the null provides key and false singleton flag in the
 * constructor show.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A {@code Binding<MeteringDwellManager>} implementation which satisfies dependencies of instances of
 *     {@code MeteringDwellManager}.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  /**
   * Each field holds the linked binding for one MeteringDwellManager dependency; all stay null
   * until attach runs, so calling injectMembers before attach throws a NullPointerException.
   */
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FontUtils> _fontUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // A null provides key makes this a members-only binding; the members key names the target
    // class, and MeteringDwellManager.class is recorded as the type requiring it.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key string must equal the fully qualified name of the field's declared type, since the
    // Linker looks bindings up by that string rather than by the Class object.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  /**
   * Injects any member fields on the given instance. Typically the
   * fields are annotated with {@literal @}{@link javax.inject.Inject}.
   *
   * @param object the object which field should be injected
   */
  @Override public void injectMembers(MeteringDwellManager object) {
    // get() is called on every injection, so the scope each type is bound with decides whether
    // separate managers share an instance; the order matches attach but carries no meaning.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

  /**
   * Add this binding's direct dependencies to the given set.
   *
   * @param injectMembersBindings The set of bindings to add to.
   * @param getBindings The set of bindings to add to.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into injectMembersBindings and none into getBindings, because the adapter
    // supplies no constructor and so has no provision dependencies of its own.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

}
