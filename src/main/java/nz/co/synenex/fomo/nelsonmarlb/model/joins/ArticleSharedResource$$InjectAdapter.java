package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource".
   Member injection is delegated to the binding of the superclass DynamicContentSharedResource.
 */
public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource>  implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
  /**
   * Assigned in attach, so linking must happen before get or injectMembers.
   */
  private Binding<DynamicContentSharedResource> supertype;

  public ArticleSharedResource$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource", "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  /**
   * Links the superclass binding.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Only the superclass members binding is needed, because this class's sole @Inject field is
    // static and is handled separately.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource", ArticleSharedResource.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds transitive dependencies to this binding. Used to build complete binding
   * graphs. For example, an injected field's dependencies will be added to the
   * injected type's graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added as a members-injection dependency, since objects are filled field by field rather than
    // provided whole.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new, fully injected instance of the type
   */
  @Override
  public ArticleSharedResource get() {
    // Uses the package-private no-arg constructor and then fills the inherited fields. The static
    // _persistenceManager is not set here.
    ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  /**
   * Injects field and method dependencies into {@code object}.
   */
  @Override
  public void injectMembers(ArticleSharedResource object) {
    supertype.injectMembers(object);
  }
}
