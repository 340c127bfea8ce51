/*
 * Dagger binding for NetworkExecutor; get builds a new instance on each call, and the true
 * singleton flag passed to Binding lets Dagger keep one shared pool.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
  public NetworkExecutor$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor", "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
  }

  @Override
  public NetworkExecutor get() {
    NetworkExecutor result = new NetworkExecutor();
    return result;
  }
}
