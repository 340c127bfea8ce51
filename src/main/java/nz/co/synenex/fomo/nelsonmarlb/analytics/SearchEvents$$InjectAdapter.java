/*
 * Lets the dependency graph create SearchEvents and set its tracker and referral metrics fields.
 * attach finds both bindings by key, getDependencies gives them to the graph as members
 * dependencies, and get builds the object with its no-argument constructor before injecting, so
 * attach must come first.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;

/**
 * A binding for {@link SearchEvents}
 * Generated
 * by Dagger's code generator.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents> 
implements MembersInjector<SearchEvents>, Provider<SearchEvents> 
{

    private Binding<AnalyticsTracker> _tracker;
    private Binding<ReferralMetrics> _referralMetrics;

    public SearchEvents$$InjectAdapter() 
    {
        // True makes the graph keep a single SearchEvents, the one whose search term
        // CollectionEvents reads and clears.
        super("nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.SearchEvents", true, SearchEvents.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public SearchEvents get() {
        SearchEvents result = new SearchEvents();
        // The constructor runs before the fields are set, so it only creates the search metrics.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SearchEvents object) 
    {
    	object._tracker = _tracker.get();
    	object._referralMetrics = _referralMetrics.get();
    }
}
