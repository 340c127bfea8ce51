/*
 * Sets the static PersistenceManager that CollectionElement uses to create its DAO. attach looks
 * up the manager's binding through the linker, and inject must run afterwards to store the manager
 * in the static field that getDao reads on its first call.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * Static injection binding for {@code CollectionElement}.
 */
public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
       CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
