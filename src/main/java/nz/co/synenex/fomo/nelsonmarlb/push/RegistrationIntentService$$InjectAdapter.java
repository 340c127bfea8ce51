/*
 * Dagger binding for RegistrationIntentService that fills its SettingsService and PushService
 * fields. attach must run before get or injectMembers, because it resolves both bindings by key
 * through the Linker. getDependencies reports both as members dependencies, and get builds a new
 * instance and injects it. PushService comes from its singleton binding, so the token and
 * registration results this service produces land in the same shared instance that the rest of the
 * app reads.
 */
package nz.co.synenex.fomo.nelsonmarlb.push;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;

public final  class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // The false flag makes every get call create a new service instance.
    super("nz.co.synenex.fomo.nelsonmarlb.push.RegistrationIntentService", "members/nz.co.synenex.fomo.nelsonmarlb.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are field dependencies; no constructor dependencies are added.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  @Override
  public RegistrationIntentService get() {
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationIntentService object) {
    // The injected PushService is the shared singleton, so tokens set through it are seen
    // app-wide.
    object._settingsService = _settingsService.get();
    object._pushService = _pushService.get();
  }

}
