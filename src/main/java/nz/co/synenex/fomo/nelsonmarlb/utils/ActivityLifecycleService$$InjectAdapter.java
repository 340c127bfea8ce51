package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

/**
 * A binding for {@link ActivityLifecycleService}.
 * <p/>
 * Implements {@link Provider} to construct the service through its injectable constructor.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService>
    implements Provider<ActivityLifecycleService>
{

    private Binding<MainApplication> app;

    private Binding<SignalFactory> signalFactory;

    /**
     * The last true marks the binding as a singleton, matching the class annotation.
     */
    public ActivityLifecycleService$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService", "members/nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")  // Unchecked cast of requestBinding()
    @Override
    public void attach(Linker linker)
    {
        // Keys are fully qualified class names; a rename of either dependency must be reflected in
        // these strings.
        app = (Binding<MainApplication>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
    }

    /**
     * Used internally to obtain dependencies as part of injected types.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both dependencies go to getBindings because they are constructor arguments, not injected
        // fields.
        getBindings.add(app);
        getBindings.add(signalFactory);
    }

    /**
     * Returns a fully injected instance of {@link ActivityLifecycleService}.
     */
    @Override
    public ActivityLifecycleService get()
    {
        // The constructor registers lifecycle callbacks, so every call here adds a listener; the
        // singleton flag keeps that to one.
        final ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());

        return result;
    }

}
