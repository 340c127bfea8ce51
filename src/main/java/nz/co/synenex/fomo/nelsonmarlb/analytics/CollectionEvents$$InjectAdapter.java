/*
 * Lets the dependency graph build CollectionEvents and set its tracker, referral metrics and
 * search events fields. attach resolves the three bindings by key from the Linker, and
 * getDependencies hands them to the graph as members dependencies. get creates the object with its
 * no-argument constructor and then injects it, so attach has to run before get or injectMembers.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;

/**
 * A binding for {@link CollectionEvents}
 * Generated
 * by Dagger's code generator.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> 
implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> 
{

    private Binding<AnalyticsTracker> _tracker;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<SearchEvents> _searchEvents;

    public CollectionEvents$$InjectAdapter() 
    {
        // True marks the binding as a singleton, so the graph keeps one CollectionEvents, and its
        // cached collection metrics and ignore flag rely on that.
        super("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", true, CollectionEvents.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
    }

    @Override
    public CollectionEvents get() {
        CollectionEvents result = new CollectionEvents();
        // Fields are set only after construction, so the constructor cannot use them; the metrics
        // field initializer does not need them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionEvents object) 
    {
    	object._tracker = _tracker.get();
    	object._referralMetrics = _referralMetrics.get();
    	object._searchEvents = _searchEvents.get();
    }
}
