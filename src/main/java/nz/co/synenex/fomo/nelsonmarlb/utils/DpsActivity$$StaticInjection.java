/*
 * Sets the static SignalFactory field of DpsActivity from the object graph. attach must resolve
 * the binding before inject runs, and inject must run before any DpsActivity is constructed.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class DpsActivity$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
public void inject() {
    DpsActivity._signalFactory = _signalFactory.get();
  }

}
