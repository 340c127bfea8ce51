/*
 * Sets PreflightModel's static SignalFactory field from the graph: attach resolves the binding and
 * inject assigns its value, which has to happen before any PreflightModel is built because the
 * constructor creates its signal through that field.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * Dagger static injection that sets PreflightModel's static @Inject fields.
 */
@SuppressWarnings("all")
public final class PreflightModel$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
