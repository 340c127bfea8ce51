/*
 * Fills UnversionedReference's static _persistenceManager from the object graph. attach requests
 * the binding and inject writes the resolved value into the static field. getDao dereferences that
 * field on its first call, so inject has to run before that call.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference._persistenceManager = _persistenceManager.get();
  }

}
