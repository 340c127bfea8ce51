/*
 * Lets Dagger build SharedResource objects and fill in their injected members. The constructor
 * registers a provider key and a "members/" key for the class, and the false flag marks the
 * binding as not a singleton, so each get() builds a new object. attach must run first: it
 * resolves the Entity members binding. getDependencies reports that binding, and get and
 * injectMembers both delegate to it.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger {@link Binding} for {@link SharedResource}, providing instances and
 * injecting their members.
 */
public final class SharedResource$$InjectAdapter
    extends Binding<SharedResource>
    implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.model.SharedResource",
        "members/nz.co.synenex.fomo.nelsonmarlb.model.SharedResource", false,
        SharedResource.class);

  }

  @SuppressWarnings("unchecked") // Unavoidable generated code warning
  @Override
  public void attach(Linker linker) {
    // Only the superclass's members binding is requested, because the instance fields of
    // SharedResource carry no @Inject; its two injected fields are static.
    supertype = (Binding<Entity>) linker
        .requestBinding(
            "members/nz.co.synenex.fomo.nelsonmarlb.model.Entity",
             SharedResource.class,
            getClass().getClassLoader(),
            false,
            true);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    SharedResource result = new SharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }

}
