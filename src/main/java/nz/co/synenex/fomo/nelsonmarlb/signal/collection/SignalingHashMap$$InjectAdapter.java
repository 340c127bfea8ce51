/*
 * Dagger binding that builds SignalingHashMap with the no-argument constructor. The false flag
 * means each request gets a new map, whose signals come from the statically injected factory.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap<K, V>", "members/nz.co.synenex.fomo.nelsonmarlb.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
