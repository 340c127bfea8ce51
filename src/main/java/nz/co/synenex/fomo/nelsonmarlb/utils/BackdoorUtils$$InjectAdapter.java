/*
 * Dagger binding that supplies the BackdoorUtils singleton through its no-argument constructor; it
 * has no dependencies, so nothing is attached or injected.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {
  public BackdoorUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  @Override public BackdoorUtils get() {
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }
}
