/*
 * Fills the two static @Inject fields of SharedResource. attach looks up the SignalFactory and
 * PersistenceManager bindings by their class-name keys, and inject later takes an instance from
 * each and writes it into the static fields. inject has to run before any SharedResource is
 * constructed or any DAO is requested, since both read these fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Dagger static injection for the static {@link SharedResource} fields.
 */
public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", SharedResource.class,
        getClass().getClassLoader());
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", SharedResource.class,
        getClass().getClassLoader());
  }

  @Override
  public void inject() {
      // Both assignments replace whatever values the static fields held before, so they affect
      // every SharedResource, including existing ones.
      SharedResource._signalFactory = _signalFactory.get();
      SharedResource._persistenceManager = _persistenceManager.get();
  }
}
