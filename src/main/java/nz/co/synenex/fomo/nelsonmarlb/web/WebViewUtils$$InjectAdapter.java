/*
 * Lets Dagger's graph build WebViewUtils with its empty constructor; there are no fields to inject
 * and no dependencies to link.
 */
package nz.co.synenex.fomo.nelsonmarlb.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides WebViewUtils instances.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
    public WebViewUtils$$InjectAdapter() {
        // The true flag registers the binding as a singleton, matching the Singleton annotation on
        // WebViewUtils.
        super("nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils", "members/nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils", true, WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        WebViewUtils result = new WebViewUtils();
        return result;
    }
}
