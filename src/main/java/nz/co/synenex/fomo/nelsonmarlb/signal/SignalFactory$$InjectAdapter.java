/*
 * Dagger binding for SignalFactory. The third constructor argument marks it as a singleton, and
 * get builds it with the no-argument constructor because there are no members to inject.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", "members/nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
