/*
 * Dagger 1 binding that fills the two injected fields of InAppBrowserClient. attach resolves the
 * NetworkUtils and SharedResourceUtils bindings by class-name key and must run before
 * injectMembers, which copies each binding's current instance into the fields. getDependencies
 * lists both as members-injection dependencies. The null provide key means the graph never
 * constructs the client; the client's constructor asks the application graph to inject it.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * A per-class injection adapter
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient> implements MembersInjector<InAppBrowserClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public InAppBrowserClient$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserClient", false, InAppBrowserClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", InAppBrowserClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", InAppBrowserClient.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(InAppBrowserClient object) {
    // The fields are package-visible, which lets this same-package adapter assign them directly.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
