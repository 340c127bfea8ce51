/*
 * Creates and fills ViewControllerFactory objects for the Dagger object graph. The linker first
 * calls attach, which asks for one binding per injected field, using the fully qualified type name
 * as the key, and stores each binding in a field of this adapter. getDependencies then reports
 * those same bindings so the graph can resolve and check them. After that, get builds an instance
 * with the no-argument constructor, and injectMembers copies each binding's current value into the
 * matching package-private field. get and injectMembers dereference the stored bindings, so they
 * work only after attach has run.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * A {@link dagger.internal.Binding} implementation for {@code ViewControllerFactory}.
 */
public final class ViewControllerFactory$$InjectAdapter
		extends Binding<ViewControllerFactory>
		implements MembersInjector<ViewControllerFactory>,
		           Provider<ViewControllerFactory>
{

	/**
	 * These hold one binding for each of the twenty fields injected into ViewControllerFactory,
	 * and each name matches the target field it fills. All of them stay null until attach assigns
	 * them.
	 */
	private Binding<SignalFactory>           _signalFactory;
	private Binding<ArticleViewUtils>        _articleViewUtils;
	private Binding<SettingsService>         _settingsService;
	private Binding<ThreadUtils>             _threadUtils;
	private Binding<BackgroundExecutor>      _executor;
	private Binding<DeviceUtils>             _deviceUtils;
	private Binding<ViewFactory>             _viewFactory;
	private Binding<NetworkUtils>            _networkUtils;
	private Binding<CollectionEvents>        _collectionEvents;
	private Binding<ArticleEvents>           _articleEvents;
	private Binding<BannerEvents>            _bannerEvents;
	private Binding<ReferralMetrics>         _referralMetrics;
	private Binding<EntitlementService>      _entitlementService;
	private Binding<AuthenticationModel>     _authenticationModel;
	private Binding<PreferencesService>      _preferencesService;
	private Binding<PurgeManager>            _purgeManager;
	private Binding<SearchEvents>            _searchEvents;
	private Binding<PinManager>              _pinManager;
	private Binding<FontUtils>               _fontUtils;
	private Binding<ChromeCustomization>     _chromeCustomization;

	public ViewControllerFactory$$InjectAdapter() {
		super("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each request uses the injected type's fully qualified name as its key, names
		// ViewControllerFactory as the requester and loads through this adapter's class loader.
		// The cast is unchecked because requestBinding returns an untyped binding, so the key
		// string and the field's declared type must be kept in step by hand.
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
		_articleEvents = (Binding<ArticleEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
		_bannerEvents = (Binding<BannerEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
		_referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
		_preferencesService = (Binding<PreferencesService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
		_searchEvents = (Binding<SearchEvents>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", ViewControllerFactory.class, getClass().getClassLoader());
		_pinManager = (Binding<PinManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", ViewControllerFactory.class, getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", ViewControllerFactory.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", ViewControllerFactory.class, getClass().getClassLoader());
	}

	/**
	 * Used internally to collect dependencies at run time.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All twenty bindings go into injectMembersBindings and none into getBindings, because the
		// constructor takes no arguments and every dependency arrives through field injection.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_articleEvents);
		injectMembersBindings.add(_bannerEvents);
		injectMembersBindings.add(_referralMetrics);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_searchEvents);
		injectMembersBindings.add(_pinManager);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(_chromeCustomization);
	}

	/**
	 * This method always constructs a new object and fills it before returning it. Any sharing of
	 * one instance happens outside this method, based on the singleton flag given to the
	 * constructor.
	 */
	@Override
	public ViewControllerFactory get() {
		ViewControllerFactory result = new ViewControllerFactory();
		// Fields are filled right after construction, so the returned factory already has all
		// twenty fields set.
		injectMembers(result);
		return result;
	}

	/**
	 * Works on any existing instance, so it can also fill a factory that get did not create. It
	 * assigns every field from its binding's get(), in the same order in which attach requested
	 * them.
	 */
	@Override
	public void injectMembers(ViewControllerFactory object) {
		// A NullPointerException here means attach has not run yet, since the binding fields start
		// out null.
		object._signalFactory = _signalFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		object._settingsService = _settingsService.get();
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		object._deviceUtils = _deviceUtils.get();
		object._viewFactory = _viewFactory.get();
		object._networkUtils = _networkUtils.get();
		object._collectionEvents = _collectionEvents.get();
		object._articleEvents = _articleEvents.get();
		object._bannerEvents = _bannerEvents.get();
		object._referralMetrics = _referralMetrics.get();
		object._entitlementService = _entitlementService.get();
		object._authenticationModel = _authenticationModel.get();
		object._preferencesService = _preferencesService.get();
		object._purgeManager = _purgeManager.get();
		object._searchEvents = _searchEvents.get();
		object._pinManager = _pinManager.get();
		object._fontUtils = _fontUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
	}

}
