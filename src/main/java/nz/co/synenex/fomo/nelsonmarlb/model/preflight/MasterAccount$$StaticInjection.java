package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;

/**
 * A utility for setting the static injected fields declared in
 * <code>nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount</code>.
 * <p>
 * Classes that use injected statics will fail until these static
 * injections have been performed.
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
  /**
   * The static field is set once for the class, not per instance, so it must be injected before
   * getDao() is first called.
   */
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    MasterAccount._persistenceManager = _persistenceManager.get();
  }
}
