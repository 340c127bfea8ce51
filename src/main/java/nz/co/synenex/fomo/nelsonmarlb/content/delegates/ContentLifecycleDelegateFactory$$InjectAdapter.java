/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory through Provider.get, building each
 * instance with the no-argument constructor and injecting no fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ContentLifecycleDelegateFactory}.
 */
public final  class ContentLifecycleDelegateFactory$$InjectAdapter
        extends Binding<ContentLifecycleDelegateFactory>
        implements Provider<ContentLifecycleDelegateFactory> {

    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        // The two key strings name the type and its members binding; the true argument marks the
        // binding as a singleton, which matches the factory's @Singleton.
        super("nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory", "members/nz.co.synenex.fomo.nelsonmarlb.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
    }

    @Override
    public ContentLifecycleDelegateFactory get() {
        ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
        return result;
    }

}
