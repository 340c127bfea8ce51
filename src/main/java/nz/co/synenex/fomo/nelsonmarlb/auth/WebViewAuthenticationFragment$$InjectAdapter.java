/*
 * Supplies Dagger 1 with a binding for WebViewAuthenticationFragment. attach asks the Linker for
 * one binding per injected dependency, and getDependencies reports them so the graph can link and
 * check them. injectMembers copies each provided instance into the fragment's fields, and get
 * builds a fragment and then injects it. attach must run before get or injectMembers, because the
 * dependency bindings stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;

/**
 * A {@code Binding<WebViewAuthenticationFragment>} implementation which satisfies
 * Dagger's required API by injecting the fragment's members.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment>
{
	private Binding<EntitlementService> _entitlementService;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<AnalyticsTracker> _analyticsTracker;
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<HttpUtils> _httpUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;

	public WebViewAuthenticationFragment$$InjectAdapter()
	{
		// Passes the provider key, the members key with the "members/" prefix, false for a
		// non-singleton binding, and the fragment class as the requiring type.
		super("nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment", "members/nz.co.synenex.fomo.nelsonmarlb.auth.WebViewAuthenticationFragment",
				false, WebViewAuthenticationFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker)
	{
		// Each binding is looked up by the fully qualified type name, with the fragment class as
		// the requester and this adapter's class loader.
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		// All eight go only into the members-injection set and none into getBindings, because the
		// fragment's dependencies are fields, not constructor arguments.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_analyticsTracker);
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
	}

	@Override
	public WebViewAuthenticationFragment get()
	{
		// The no-argument constructor runs first, then injectMembers sets every injected field on
		// the new instance.
		final WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final WebViewAuthenticationFragment object)
	{
		// Fields are assigned directly, so they must stay visible within this package; each get()
		// returns whatever instance its binding provides.
		object._entitlementService = _entitlementService.get();
		object._deviceUtils = _deviceUtils.get();
		object._analyticsTracker = _analyticsTracker.get();
		object._webViewUtils = _webViewUtils.get();
		object._executor = _executor.get();
		object._httpUtils = _httpUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
	}
}
