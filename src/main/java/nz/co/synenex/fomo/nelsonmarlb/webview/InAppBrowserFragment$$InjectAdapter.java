/*
 * Dagger 1 binding that both builds and injects InAppBrowserFragment. Unlike the members-only
 * adapters, it passes a provide key to super and implements Provider, so the graph can hand out
 * new fragments: get() calls the no-argument constructor, then injectMembers. attach must run
 * before either and resolves four bindings by their fully qualified class-name keys.
 * getDependencies reports them as members-injection dependencies, since the fragment takes nothing
 * through its constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;

/**
 * A per-class injection adapter
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;
  private Binding<WebViewUtils> _webViewUtils;

  public InAppBrowserFragment$$InjectAdapter() {
    // The provide key and the members key both name the fragment class; false marks the binding as
    // not a singleton, so each get() returns a new instance.
    super("nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment", "members/nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // The request order here differs from the field order, which does not matter because each
    // binding is stored in its own field.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", InAppBrowserFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public InAppBrowserFragment get() {
    // Relies on the fragment's no-argument constructor; fields are set only after construction, so
    // the constructor cannot use them.
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    // Each field receives the bound instance current at injection time; every one of the four is
    // set, provided attach resolved them.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
  }

}
