/*
 * Fills the static PersistenceManager field of Publication through Dagger. attach requests the
 * binding from the linker, and inject, which needs attach to have run, writes the bound value into
 * the field that getDao relies on.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", nz.co.synenex.fomo.nelsonmarlb.model.Publication.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    nz.co.synenex.fomo.nelsonmarlb.model.Publication._persistenceManager = _persistenceManager.get();
  }

}
