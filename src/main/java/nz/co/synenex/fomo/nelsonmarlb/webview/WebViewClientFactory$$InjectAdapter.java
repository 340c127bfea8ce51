/*
 * Provider binding that creates WebViewClientFactory through its no-argument constructor; the true
 * flag passed to super marks the binding as a singleton, so the graph reuses one instance.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
  public WebViewClientFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.webview.WebViewClientFactory", "members/nz.co.synenex.fomo.nelsonmarlb.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }
}
