/*
 * Dagger binding that builds SharedResourceUtils through its constructor. attach looks up the
 * SettingsService binding from the linker, getDependencies reports it as a dependency needed by
 * get, and get asks that binding for an instance to pass to the constructor. attach must run
 * before get, or settingsService is still null when get uses it.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;

/**
 * A binding representing SharedResourceUtils's constructor
 * and any injectable fields.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils>
  implements Provider<SharedResourceUtils> {
  private Binding<SettingsService> settingsService;

  public SharedResourceUtils$$InjectAdapter() {
    // Passes the provide key, the members key, true for singleton (matching the @Singleton class)
    // and the class that requires the binding.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils",
        "members/nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils",
        true,
        SharedResourceUtils.class);
    }

  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
        SharedResourceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(settingsService);
  }

  @Override
  public SharedResourceUtils get() {
    SharedResourceUtils result = new SharedResourceUtils(
        settingsService.get()
      );
    return result;
  }

}
