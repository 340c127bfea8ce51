/*
 * Supplies CollectionElement instances to the Dagger object graph and fills their three injected
 * fields. The linker first calls attach, which looks up bindings by key for the signal factory,
 * the background executor and the entity factory. getDependencies then reports these bindings as
 * members-injection dependencies so the graph can check them. After linking, get builds an element
 * with the no-argument constructor and hands it to injectMembers, which copies each binding's
 * value into the element's package-visible fields. get and injectMembers need attach to have run
 * first, because the binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Injection binding for {@code CollectionElement}.
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;

  public CollectionElement$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks the
    // binding as not a singleton, so each get builds a new element.
    super("nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement", "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement", false, CollectionElement.class);
  }

  /**
   * Links to other bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  /**
   * Add dependencies to be injected.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public CollectionElement get() {
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }

}
