/*
 * Supplies the values for the five injected fields of SplashScreenView through Dagger's
 * members-injection binding. The linker first calls attach, which looks up one binding per
 * dependency by its fully qualified type name. getDependencies then reports those bindings so the
 * graph can check and link them. Finally injectMembers copies each binding's current instance into
 * the matching package-private field of the view. attach must run before injectMembers, because
 * the binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding to enable injection into the members of {@code SplashScreenView}.
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> implements
MembersInjector<SplashScreenView>
{
    /**
     * One binding per injected field of SplashScreenView; each is null until attach runs.
     */
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

    public SplashScreenView$$InjectAdapter()
    {
        // No provide key is passed, only the "members/" key, so this binding only injects fields
        // into an existing view and never constructs one; false marks it as not a singleton.
        super(null,
              "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.SplashScreenView",
              false,
              SplashScreenView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker)
    {
        // Each key string must exactly match the key of a binding in the graph, or linking fails;
        // SplashScreenView.class is recorded as the type that requires it.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils",
                                                                    SplashScreenView.class,
                                                                    getClass().getClassLoader());

        _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
                                                                            SplashScreenView.class,
                                                                            getClass().getClassLoader());

        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor",
                                                                                  SplashScreenView.class,
                                                                                  getClass().getClassLoader());

        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils",
                                                                    SplashScreenView.class,
                                                                    getClass().getClassLoader());

        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization",
                                                                                    SplashScreenView.class,
                                                                                    getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        // All five go into the members-injection set and none into the get set, because they are
        // only used to fill fields.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override
    public void injectMembers(final SplashScreenView object)
    {
        // Each get() call asks its binding for an instance at the moment of injection; the order
        // of the assignments does not matter.
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
