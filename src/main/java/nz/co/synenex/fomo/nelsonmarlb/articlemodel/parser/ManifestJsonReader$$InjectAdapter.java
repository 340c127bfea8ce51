/*
 * Dagger binding that creates ManifestJsonReader instances and sets their _manifestJsonParser
 * field. attach must run first, because it resolves the ManifestJsonParser binding that get and
 * injectMembers dereference. getDependencies lists that binding as a members-injection dependency,
 * and the instance is assigned from the binding's get.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger binding that provides and injects ManifestJsonReader.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    // Passes the provide key, the members key and true for a singleton, matching the @Singleton on
    // the class.
    super("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader", "members/nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }

  @Override
  public void attach(Linker linker) {
    _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_manifestJsonParser);
  }

  @Override
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    // Field injection happens right after construction, so callers never see a reader without its
    // parser.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }

}
