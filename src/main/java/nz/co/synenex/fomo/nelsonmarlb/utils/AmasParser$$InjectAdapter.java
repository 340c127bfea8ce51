package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;

/**
 * A binding for {@link AmasParser}.
 * <p/>
 * Note that this implements {@link Provider} as well as {@link MembersInjector} in order to support
 * both circular dependencies and out parameters.
 */
public final class AmasParser$$InjectAdapter extends Binding<AmasParser>
    implements MembersInjector<AmasParser>, Provider<AmasParser>
{

    private Binding<JsonFactory> _jsonFactory;

    private Binding<EntityFactory> _entityFactory;

    /**
     * The last true marks the binding as a singleton, matching the class annotation.
     */
    public AmasParser$$InjectAdapter() {
        super("nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser", "members/nz.co.synenex.fomo.nelsonmarlb.utils.AmasParser", true, AmasParser.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")  // Unchecked cast of requestBinding()
    @Override
    public void attach(Linker linker)
    {
        // Keys are fully qualified class names; the JsonFactory key must match however the factory
        // is provided.
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
    }

    /**
     * Used internally to obtain dependencies as part of injected types.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both are members-injection bindings because AmasParser receives them through fields, not
        // its constructor.
        injectMembersBindings.add(_jsonFactory);
        injectMembersBindings.add(_entityFactory);
    }

    /**
     * Returns a fully injected instance of {@link AmasParser}.
     */
    @Override
    public AmasParser get()
    {
        // The empty constructor is followed by field injection; parsing before injection would hit
        // null fields.
        final AmasParser result = new AmasParser();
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
    public void injectMembers(AmasParser object)
    {

        object._jsonFactory = _jsonFactory.get();

        object._entityFactory = _entityFactory.get();
    }

}
