/*
 * Supplies ConfigurationParser instances to the Dagger 1 object graph. The linker calls attach to
 * resolve the BaseXmlParser members binding; get then builds a parser with the no-argument
 * constructor and runs the superclass's member injection on it. attach must run before get or
 * injectMembers, because both use the supertype field that attach sets.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;

public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationParser", "members/nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // Only the members key of BaseXmlParser is requested, because ConfigurationParser declares no
    // injected fields of its own.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    // All injection is delegated to the superclass binding; nothing is assigned directly here.
    supertype.injectMembers(object);
  }

}
