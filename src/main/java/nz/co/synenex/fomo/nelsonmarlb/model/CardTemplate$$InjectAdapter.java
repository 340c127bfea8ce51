/*
 * Dagger binding that creates CardTemplate objects and fills their injected members. attach
 * resolves two bindings: the parser and the member injector for the Entity superclass. get builds
 * an instance with the no-argument constructor and then calls injectMembers, which sets the parser
 * field before delegating to the superclass injector.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;

/**
 * A binding of {@link CardTemplate} that injects its members
 * and provides new instances.
 * 
 */
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate>
                                               implements MembersInjector<CardTemplate>,
                                               Provider<CardTemplate> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The two keys register this adapter both as the provider of CardTemplate and as its members
    // injector. false marks it as not a singleton, so each get yields a new object.
    super("nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate", "members/nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate", false, CardTemplate.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed only as member-injection dependencies, since construction itself needs
    // nothing injected.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
