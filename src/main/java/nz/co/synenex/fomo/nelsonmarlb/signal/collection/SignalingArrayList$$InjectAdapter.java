/*
 * Dagger binding that builds SignalingArrayList with the no-argument constructor. The false flag
 * means each request gets a new list, whose signals come from the statically injected factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingArrayList<E>", "members/nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
