/*
 * Builds ConfigurationService for the Dagger 1 graph by field injection. attach resolves bindings
 * for the parser, the shared-preferences factory and the HTTP helper. get calls the no-argument
 * constructor, and injectMembers then assigns each dependency to the matching package-visible
 * field. All three are reported as member-injection dependencies, not constructor ones, because
 * the constructor takes no arguments. attach has to run before get or injectMembers; otherwise the
 * binding fields are still null.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory;

public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationService", "members/nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override
  public void attach(Linker linker) {
    // The provide key of ConfigurationParser is requested, not its members key, so the value
    // injected is a fully constructed parser from ConfigurationParser$$InjectAdapter.get.
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // The three assignments are independent of each other, and the empty constructor uses none of
    // them, so their order does not matter.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
