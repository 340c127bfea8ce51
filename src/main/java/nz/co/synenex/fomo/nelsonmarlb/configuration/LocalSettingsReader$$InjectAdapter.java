/*
 * Provides LocalSettingsReader through constructor injection: attach resolves the Context binding,
 * and get passes the provided Context to the constructor. There is no members injector because the
 * class has no injected fields. attach must run before get.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LocalSettingsReader>} implementation which links
 * {@code LocalSettingsReader} to its dependencies.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader>{
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.configuration.LocalSettingsReader", "members/nz.co.synenex.fomo.nelsonmarlb.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor dependency, so it goes in getBindings, and injectMembersBindings
    // stays empty.
    getBindings.add(context);
  }

  /**
   * Returns an instance constructed by invoking {@link LocalSettingsReader#LocalSettingsReader}.
   */
  @Override
  public LocalSettingsReader get() {
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }
}
