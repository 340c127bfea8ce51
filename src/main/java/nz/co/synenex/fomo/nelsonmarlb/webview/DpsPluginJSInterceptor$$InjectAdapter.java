package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link DpsPluginJSInterceptor}.
 */
public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

    /**
     * Creates a binding for {@link DpsPluginJSInterceptor}.
     */
    public DpsPluginJSInterceptor$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.webview.DpsPluginJSInterceptor", "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
    }

    /**
     * Returns an instance of {@link DpsPluginJSInterceptor}.
     */
    @Override public DpsPluginJSInterceptor get() {
        DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
        return result;
    }

}
