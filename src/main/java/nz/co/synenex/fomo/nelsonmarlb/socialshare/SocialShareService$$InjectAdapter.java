package nz.co.synenex.fomo.nelsonmarlb.socialshare;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;

/**
 * A {@code Binding} of {@code SocialShareService} that creates new instances and
 * injects the members declared by the {@code SocialShareService} class.
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService>
        implements MembersInjector<SocialShareService>, Provider<SocialShareService> {

    // Bindings available
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ArticleEvents> _articleEvents;

    public SocialShareService$$InjectAdapter() {
        // The provides key, the members key and the singleton flag true identify this binding to
        // the linker.
        super("nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService", "members/nz.co.synenex.fomo.nelsonmarlb.socialshare.SocialShareService", true, SocialShareService.class);
    }

    /**
     * Requests the bindings of the injected members from the linker.
     *
     * @param linker used to create linked bindings between
     *               {@code Binding}s
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Both bindings are requested on behalf of SocialShareService so link errors name it as
        // the requester.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
    }

    /**
     * Adds the member bindings to the set used by {@code #injectMembers(T)}.
     *
     * @param getBindings   the set of bindings required by {@code #get()}.
     * @param injectMembers the set of bindings required by {@code #injectMembers(T)}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembers) {
        // Only members-injection dependencies are added; the constructor takes no arguments, so
        // get() needs nothing beyond them.
        injectMembers.add(_deviceUtils);
        injectMembers.add(_articleEvents);
    }

    /**
     * Returns a new, fully injected {@code SocialShareService}.
     */
    @Override
    public SocialShareService get() {
        // The constructor leaves the fields null; injectMembers must run before the instance is
        // used.
        SocialShareService result = new SocialShareService();

        injectMembers(result);

        return result;
    }

    /**
     * Injects the {@code @Inject} fields of the given object.
     *
     * @param object  the object whose members should be injected.
     */
    @Override
    public void injectMembers(SocialShareService object) {
        // Each call asks the linked binding for a value, so attach must have run first.
        object._deviceUtils = _deviceUtils.get();
        object._articleEvents = _articleEvents.get();
    }
}
