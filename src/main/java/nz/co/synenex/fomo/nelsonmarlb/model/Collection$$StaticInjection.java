/*
 * Fills Collection's static PersistenceManager field, which Collection.getDao needs before it
 * first creates its DAO: attach resolves the binding from the Linker, and inject, which must run
 * after it, assigns the instance.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Collection._persistenceManager = _persistenceManager.get();
  }
}
