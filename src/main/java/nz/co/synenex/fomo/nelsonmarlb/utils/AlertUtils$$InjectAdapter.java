package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding for {@link AlertUtils}.
 * <p/>
 * Note that this implements {@link Provider} as well as {@link MembersInjector} in order to support
 * both circular dependencies and out parameters.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils>
    implements MembersInjector<AlertUtils>, Provider<AlertUtils>
{

    private Binding<PreferencesService> _preferencesService;

    private Binding<NetworkUtils> _networkUtils;

    private Binding<ThreadUtils> _threadUtils;

    private Binding<ChromeCustomization> _chromeCustomization;

    private Binding<FontUtils> _fontUtils;

    /**
     * The last true marks the binding as a singleton, matching the class annotation.
     */
    public AlertUtils$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.AlertUtils", true, AlertUtils.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")  // Unchecked cast of requestBinding()
    @Override
    public void attach(Linker linker)
    {
        // Keys are fully qualified class names; a package move of any dependency must be reflected
        // in these strings.
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", AlertUtils.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", AlertUtils.class, getClass().getClassLoader());
    }

    /**
     * Used internally to obtain dependencies as part of injected types.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All dependencies are members-injection bindings because AlertUtils gets them through
        // fields and has an empty constructor.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    /**
     * Returns a fully injected instance of {@link AlertUtils}.
     */
    @Override
    public AlertUtils get()
    {
        // Construct first, then inject fields; the instance is unusable between these two lines.
        final AlertUtils result = new AlertUtils();
        injectMembers(result);

        return result;
    }

    /**
     * Injects any member fields annotated with {@link javax.inject.Inject} on the
     * <i>supplied</i> instance.
     *
     * @param object
     *     The instance to inject.
     */
    @Override
    public void injectMembers(AlertUtils object)
    {

        // Field order does not matter; each assignment is independent.
        object._preferencesService = _preferencesService.get();

        object._networkUtils = _networkUtils.get();

        object._threadUtils = _threadUtils.get();

        object._chromeCustomization = _chromeCustomization.get();

        object._fontUtils = _fontUtils.get();
    }

}
