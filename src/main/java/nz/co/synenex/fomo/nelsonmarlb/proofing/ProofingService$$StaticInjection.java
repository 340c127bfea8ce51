/*
 * Sets the static _proofingUtils field on ProofingService. attach() resolves the ProofingUtils
 * binding, and inject() then assigns it, so attach() must come first.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ProofingService$$StaticInjection extends StaticInjection {
  private Binding<ProofingUtils> _proofingUtils;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingUtils", ProofingService.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    ProofingService._proofingUtils = _proofingUtils.get();
  }
}
