/*
 * Sets the static SignalFactory field of CollectionChunks: attach looks up its binding through the
 * Linker, then inject stores the instance.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class CollectionChunks$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks.class,
        getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This must happen before any CollectionChunks is created or deserialized, since its signal
    // fields call the factory at those points.
    nz.co.synenex.fomo.nelsonmarlb.model.CollectionChunks._signalFactory = _signalFactory.get();
  }
}
