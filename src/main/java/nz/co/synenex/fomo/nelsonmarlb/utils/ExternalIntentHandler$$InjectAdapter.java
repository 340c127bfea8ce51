package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;

/**
 * Binding adapter for ExternalIntentHandler with three injected fields.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<FileUtils> _fileUtils;
  private Binding<UriUtils> _uriUtils;

  public ExternalIntentHandler$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // the class.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler", "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of a field type, and it must match what the graph
    // provides.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
    _uriUtils = (Binding<UriUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve dependency information for the sake of
   * running cycle detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three dependencies are fields, so they are reported as members-injection dependencies
    // for cycle detection.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_uriUtils);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public ExternalIntentHandler get() {
    // The constructor already injects from the application graph, so this runs injection a second
    // time with the same bindings.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * then injects the injectable fields of its superclasses.
   */
  @Override
  public void injectMembers(ExternalIntentHandler object) {
    // These assignments overwrite whatever the constructor's self-injection set.
    object._tracker = _tracker.get();
    object._fileUtils = _fileUtils.get();
    object._uriUtils = _uriUtils.get();
  }
}
