/*
 * Fills the static PersistenceManager of FilteredCollectionData: attach requests its binding by
 * class name and inject assigns it, which must happen before FilteredCollectionData.getDao first
 * builds its DAO.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

public final class FilteredCollectionData$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    FilteredCollectionData._persistenceManager = _persistenceManager.get();
  }
}
