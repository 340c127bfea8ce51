/*
 * Dagger static injection for SignalingHashMap. attach requests the SignalFactory binding, and
 * inject writes the factory into the map's static field, which must happen before any map is
 * constructed.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
