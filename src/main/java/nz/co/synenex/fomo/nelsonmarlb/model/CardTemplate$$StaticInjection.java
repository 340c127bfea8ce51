/*
 * Fills CardTemplate's static PersistenceManager through Dagger: attach resolves the binding by
 * its key, and inject, called after it, stores the bound instance in the static field.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * Injects static fields of 'CardTemplate'.
 * 
 */
public final class CardTemplate$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker
        .requestBinding(
            "nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager",
            CardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // getDao depends on this field being set before the first DAO is created.
    CardTemplate._persistenceManager = _persistenceManager.get();
  }
}
