/*
 * Dagger binding that builds the shared ViewFactory and fills its ten injected fields. The linker
 * first calls attach, which looks up one binding per dependency by its fully qualified type name
 * and stores it in a field. getDependencies then reports those bindings as members-injection
 * dependencies so the graph can check and order them. After linking, get creates a ViewFactory
 * with its no-argument constructor and passes it to injectMembers, which copies each dependency's
 * value into the matching field. The binding fields stay null until attach runs, so get and
 * injectMembers rely on linking having finished first.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding for {@link ViewFactory} that creates instances and
 * populates their injectable members.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
        implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
    /**
     * One binding per injected ViewFactory field; each is null until attach assigns it, and is
     * read again on every injectMembers call.
     */
    private Binding<AuthenticationModel> _authModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<SettingsService> _settingsService;
    private Binding<PinManager> _pinManager;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<PurchasingService> _purchasingService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

    public ViewFactory$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory",
                "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory",
                true, ViewFactory.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each request names the dependency by its fully qualified class name, with
        // ViewFactory.class as the requester and this class's loader. The unchecked cast relies on
        // that key matching the field's type. Requests run in a different order from the fields,
        // which has no effect because each result goes to its own field.
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
        _authModel = (Binding<AuthenticationModel>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
        _purchasingService = (Binding<PurchasingService>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", ViewFactory.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", ViewFactory.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All ten bindings go into the members-injection set and none into getBindings, because
        // ViewFactory's constructor takes no arguments and every dependency arrives through a
        // field.
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authModel);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_purchasingService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override public ViewFactory get() {
        // Construction and field injection are separate steps, so the returned object has all ten
        // fields set, but code inside the constructor would still see them as null.
        ViewFactory result = new ViewFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(ViewFactory object) {
        // Assigns the package-private fields directly, which works only because this adapter is in
        // the same package as ViewFactory; making those fields private would break this method.
        object._entitlementService = _entitlementService.get();
        object._authModel = _authModel.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._pinManager = _pinManager.get();
        object._collectionEvents = _collectionEvents.get();
        object._purchasingService = _purchasingService.get();
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
