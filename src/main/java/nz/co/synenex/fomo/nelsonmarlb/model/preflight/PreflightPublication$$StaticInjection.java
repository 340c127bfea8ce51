package nz.co.synenex.fomo.nelsonmarlb.model.preflight;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * A utility for setting the static injected fields declared in
 * <code>nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication</code>.
 * <p>
 * Classes that use injected statics will fail until these static
 * injections have been performed.
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
  /**
   * Must be injected before any PreflightPublication is built or deserialized, because init()
   * calls createSignal() on it.
   */
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }
}
