/*
 * Dagger static injection that sets Layout's static PersistenceManager. attach must resolve the
 * binding before inject stores its value in the static field.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * This code is generated automatically by Dagger.
 */
public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Layout.getDao reads this field the first time it builds the DAO, so inject has to run before
    // that.
    Layout._persistenceManager = _persistenceManager.get();
  }
}
