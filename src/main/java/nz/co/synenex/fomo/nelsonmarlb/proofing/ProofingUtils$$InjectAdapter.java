/*
 * Dagger binding that builds ProofingUtils with its no-argument constructor and has no
 * dependencies to link; true marks it singleton, matching the class's @Singleton annotation.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ProofingUtils$$InjectAdapter extends Binding<ProofingUtils> implements Provider<ProofingUtils> {
  public ProofingUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingUtils", "members/nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingUtils", true, ProofingUtils.class);
  }

  @Override public ProofingUtils get() {
    ProofingUtils result = new ProofingUtils();
    return result;
  }

}
