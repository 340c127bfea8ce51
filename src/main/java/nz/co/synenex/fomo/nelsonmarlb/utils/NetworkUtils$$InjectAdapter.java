/*
 * Supplies NetworkUtils to Dagger's object graph. attach looks up the two constructor dependencies
 * by key, getDependencies reports them to the linker, and get builds the object from them.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Application;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps one NetworkUtils.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // This relies on attach having set both bindings. The values are passed in the constructor's
    // parameter order.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }

}
