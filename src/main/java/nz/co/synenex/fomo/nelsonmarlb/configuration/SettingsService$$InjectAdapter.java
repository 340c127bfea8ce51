/*
 * Supplies SettingsService instances to the dagger 1 object graph by looking up its seven
 * constructor dependencies and building it from them. The constructor registers both the provider
 * key and the "members/" key for SettingsService and passes true for the singleton flag, so the
 * graph keeps one instance. The linker must call attach first, because it fills the binding fields
 * that getDependencies and get then read. getDependencies reports those same bindings so the graph
 * can check and link them before get runs.
 */
package nz.co.synenex.fomo.nelsonmarlb.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<SettingsService>} implementation which satisfies JIT constructor injected bindings
 * for {@link SettingsService} as well as member injections of the same type.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {

    /**
     * These dependency bindings stay null until attach runs; getDependencies and get both read
     * them.
     */
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;
    private Binding<BackdoorUtils> backdoorUtils;
    private Binding<ConfigurationService> configurationService;
    private Binding<HttpUtils> httpUtils;
    private Binding<PreferencesService> preferencesService;

    public SettingsService$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
                "members/" + "nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService",
                true,
                SettingsService.class);
    }

    /**
     * Used to link dependencies of this binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup names SettingsService as the requester and uses this adapter's class loader
        // to resolve the key.
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.configuration.LocalSettingsReader", SettingsService.class,
                getClass().getClassLoader());
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", SettingsService.class,
                getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", SettingsService.class,
                getClass().getClassLoader());
        backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.BackdoorUtils", SettingsService.class,
                getClass().getClassLoader());
        configurationService = (Binding<ConfigurationService>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.configuration.ConfigurationService", SettingsService.class,
                getClass().getClassLoader());
        httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils", SettingsService.class,
                getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", SettingsService.class,
                getClass().getClassLoader());
    }

    /**
     * Provides direct dependencies of the current binding.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the provision set is filled, because SettingsService takes everything through its
        // constructor and has no injected fields, so injectMembersBindings stays empty.
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
        getBindings.add(backdoorUtils);
        getBindings.add(configurationService);
        getBindings.add(httpUtils);
        getBindings.add(preferencesService);
    }

    /**
     * Returns a fully-injected instance of our SettingsService.
     */
    @Override
    public SettingsService get() {
        // The arguments must follow the constructor's parameter order exactly; each one comes from
        // that dependency's own binding, so scoped dependencies return their shared instance.
        SettingsService result = new SettingsService(localSettingsReader.get(),
                backgroundExecutor.get(),
                networkUtils.get(),
                backdoorUtils.get(),
                configurationService.get(),
                httpUtils.get(),
                preferencesService.get());
        return result;
    }
}
