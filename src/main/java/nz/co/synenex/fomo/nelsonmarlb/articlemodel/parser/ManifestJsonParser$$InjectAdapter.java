/*
 * Dagger binding that creates ManifestJsonParser instances and fills their _jsonFactory field.
 * attach must run before get or injectMembers, because it resolves the JsonFactory binding that
 * both of them dereference. getDependencies reports that binding as a members-injection
 * dependency.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger binding that provides and injects ManifestJsonParser.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // Passes the provide key, the members key and true for a singleton binding, plus the class
    // being bound.
    super("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonParser", "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ManifestJsonParser get() {
    // Builds through the public no-argument constructor and then sets the field, so the instance
    // is complete before it is returned.
    ManifestJsonParser result = new ManifestJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }

}
