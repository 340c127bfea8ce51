/*
 * Dagger binding that builds and fills Layout objects. attach resolves bindings for the parser,
 * the entity factory, the signal factory and the members-only binding of Entity. get creates a
 * Layout with its no-argument constructor and passes it to injectMembers, which assigns the three
 * fields and then lets the Entity binding fill the inherited ones. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;

/**
 * This code is generated automatically by Dagger.
 */
public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  /**
   * Members-only binding for the Entity superclass, used to fill the fields Layout inherits.
   */
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The false marks this binding as not a singleton, so each call to get builds a new Layout.
    super("nz.co.synenex.fomo.nelsonmarlb.model.Layout", "members/nz.co.synenex.fomo.nelsonmarlb.model.Layout", false, Layout.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    // The "members/" key asks only for Entity's field injection, not for a way to construct an
    // Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set because none of them is passed to a constructor.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // The superclass fields are filled last, after Layout's own three.
    supertype.injectMembers(object);
  }

}
