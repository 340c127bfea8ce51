/*
 * Fills CardMatrix's static SignalFactory through Dagger: attach resolves the binding by its key,
 * and inject, which must follow it, stores the bound instance.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Injects static fields of 'CardMatrix'.
 * 
 */
public final class CardMatrix$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker
        .requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory",
            CardMatrix.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // This must happen before any CardMatrix is constructed, because each instance creates its
    // signal from this field.
    CardMatrix._signalFactory = _signalFactory.get();
  }
}
