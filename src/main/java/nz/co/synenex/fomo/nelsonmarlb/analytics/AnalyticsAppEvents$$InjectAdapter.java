package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService;

/**
 * A {@code Binding} for {@code AnalyticsAppEvents}, which has constructor-injected
 * and members-injected dependencies.
 *
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  /**
   * Each binding is filled by attach and resolved in injectMembers; until attach runs these are
   * null.
   */
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The first key provides instances, the second injects members into existing ones; true marks
    // the binding as a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys must match the fully qualified names of the field types, or the linker cannot resolve
    // the dependency.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  /**
   * Adds the members-injection dependencies of this binding to the given set.
   *
   * @param getBindings bindings needed by {@code get()}
   * @param injectMembersBindings bindings needed by {@code injectMembers()}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled because the constructor takes no arguments; all dependencies
    // arrive through fields.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public AnalyticsAppEvents get() {
    // The constructor injects itself through the application graph, so this second injection sets
    // the same fields again after construction.
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies on {@code object}'s members.
   *
   * @param object object to inject members on.
   */
  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }

}
