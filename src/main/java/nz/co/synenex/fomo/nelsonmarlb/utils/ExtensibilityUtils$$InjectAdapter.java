package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding adapter for ExtensibilityUtils that builds the singleton and fills its single injected
 * field.
 */
public final class ExtensibilityUtils$$InjectAdapter extends Binding<ExtensibilityUtils> implements MembersInjector<ExtensibilityUtils>, Provider<ExtensibilityUtils> {
  private Binding<PreferencesService> _preferencesService;

  public ExtensibilityUtils$$InjectAdapter() {
    // The provider key and the members key are both derived from the class name, and the third
    // argument marks the binding as a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils", true, ExtensibilityUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The requested key must match the fully qualified name of PreferencesService, or linking
    // fails at run time.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", ExtensibilityUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve dependency information for the sake of
   * running cycle detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This dependency is registered as a members-injection dependency because it is a field, not a
    // constructor argument.
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public ExtensibilityUtils get() {
    // The constructor takes no arguments, so the field stays null until injectMembers runs.
    ExtensibilityUtils result = new ExtensibilityUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * then injects the injectable fields of its superclasses.
   */
  @Override
  public void injectMembers(ExtensibilityUtils object) {
    object._preferencesService = _preferencesService.get();
  }
}
