/*
 * Dagger binding that creates the ArticlesJsonParser singleton and fills its _jsonFactory field.
 * attach must run first so the JsonFactory binding is fetched from the linker. get then calls the
 * no-argument constructor followed by injectMembers, which copies the linked factory into the
 * field. The factory is reported as a members-injection dependency because it is set on a field,
 * not passed to the constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    // The boolean argument marks the binding as a singleton, matching the @Singleton annotation on
    // the class.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.ArticlesJsonParser", "members/nz.co.synenex.fomo.nelsonmarlb.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  @Override public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }

  @Override public ArticlesJsonParser get() {
    ArticlesJsonParser result = new ArticlesJsonParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticlesJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
