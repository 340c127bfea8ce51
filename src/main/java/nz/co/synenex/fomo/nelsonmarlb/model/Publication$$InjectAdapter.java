/*
 * Dagger binding that creates Publication objects and fills their injected fields. attach must run
 * first: it asks the linker for the EntityDeliveryServiceParser and EntityFactory bindings and for
 * the members binding of Entity. get calls the no-argument constructor and then injectMembers.
 * injectMembers sets the two instance fields and then passes the object to the Entity binding, so
 * the inherited fields are filled too. getDependencies reports all three bindings as
 * members-injection dependencies.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;

public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  public Publication$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix; false marks
    // the binding as not a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.model.Publication", "members/nz.co.synenex.fomo.nelsonmarlb.model.Publication", false, nz.co.synenex.fomo.nelsonmarlb.model.Publication.class);
  }

  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", nz.co.synenex.fomo.nelsonmarlb.model.Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", nz.co.synenex.fomo.nelsonmarlb.model.Publication.class, getClass().getClassLoader());
    // Entity is requested by its members key only, so this binding fills the inherited fields of a
    // Publication rather than creating an Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.Entity", nz.co.synenex.fomo.nelsonmarlb.model.Publication.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public nz.co.synenex.fomo.nelsonmarlb.model.Publication get() {
    nz.co.synenex.fomo.nelsonmarlb.model.Publication result = new nz.co.synenex.fomo.nelsonmarlb.model.Publication();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(nz.co.synenex.fomo.nelsonmarlb.model.Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    supertype.injectMembers(object);
  }

}
