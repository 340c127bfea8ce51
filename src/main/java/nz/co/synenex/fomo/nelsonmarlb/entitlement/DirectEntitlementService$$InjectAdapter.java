/*
 * Dagger binding that builds DirectEntitlementService and sets its five injected fields. attach
 * looks up one binding per dependency by class-name key. getDependencies reports all five as
 * member dependencies so the graph can link them. get constructs the service and then calls
 * injectMembers, which pulls a value from each binding into the matching field of the service.
 * attach must run before get or injectMembers, otherwise the binding fields are still null.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

/**
 * A binding of {@link nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementService},
 * which Dagger will use to inject instances of that class.
 */
public final class DirectEntitlementService$$InjectAdapter
		extends Binding<DirectEntitlementService>
		implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService>
{

	/**
	 * Each field holds the linked binding for one dependency and is filled by attach.
	 */
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<DirectEntitlementParser> _xmlParser;
	private Binding<AnalyticsTracker> _analyticsTracker;

	public DirectEntitlementService$$InjectAdapter()
	{
		super(
				"nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementService",
				"members/nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementService",
				true,
				DirectEntitlementService.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Keys without the members/ prefix request fully provided instances, unlike the
		// superclass-only request in the parser's adapter.
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils",
						DirectEntitlementService.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
						DirectEntitlementService.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils",
						DirectEntitlementService.class, getClass().getClassLoader());
		// The parser comes from its own binding, so the service receives whatever that binding
		// supplies rather than a parser built here.
		_xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.entitlement.DirectEntitlementParser",
						DirectEntitlementService.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding
				("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker",
						DirectEntitlementService.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
	                            Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_xmlParser);
		injectMembersBindings.add(_analyticsTracker);
	}

	@Override
	public DirectEntitlementService get()
	{
		// The constructor leaves every injected field null; injectMembers must follow before the
		// service is used.
		DirectEntitlementService result = new DirectEntitlementService();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementService object)
	{
		// Fields are assigned directly from this class, so they must stay non-private in
		// DirectEntitlementService.
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._deviceUtils = _deviceUtils.get();
		object._xmlParser = _xmlParser.get();
		object._analyticsTracker = _analyticsTracker.get();
	}

}
