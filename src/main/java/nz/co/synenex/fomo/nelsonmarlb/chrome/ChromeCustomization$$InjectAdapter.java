package nz.co.synenex.fomo.nelsonmarlb.chrome;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A {@code Binder} of {@code ChromeCustomization} that injects the dependencies of {@code ChromeCustomization}.
 *
 */
public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization> implements Provider<ChromeCustomization>, MembersInjector<ChromeCustomization> {
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    // The final true marks the binding as a singleton, matching @Singleton on the class.
    super("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", "members/nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only called by the
   * injector and should not be invoked by client code.
   */
  @Override
  public void attach(Linker linker) {
    // Looks up the bindings by fully-qualified class name. If either class is renamed or moved,
    // these strings must change with it.
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    _chromeParser = (Binding<ChromeParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. This method is only called by the injector and
   * should not be invoked by client code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member injections, not constructor arguments, because the constructor takes no
    // parameters.
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeParser);
  }

  /**
   * Returns the fully-injected instance of {@code ChromeCustomization}.
   * This method is only called by the injector and should not
   * be invoked by client code.
   */
  @Override
  public ChromeCustomization get() {
    // The instance is built with the no-arg constructor and then field-injected. The @Inject
    // fields are null until injectMembers returns.
    ChromeCustomization result = new ChromeCustomization();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(ChromeCustomization object) {
    object._fontUtils = _fontUtils.get();
    object._chromeParser = _chromeParser.get();
  }

}
