/*
 * Builds BannerEvents for the dependency graph and fills its three injected fields. The Linker
 * must call attach first, which looks up the bindings for the tracker, the collection events and
 * the referral metrics by their keys; getDependencies then reports them so the graph links them
 * too. get and injectMembers read those bindings, so calling either before attach would
 * dereference null fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;

/**
 * A binding for {@link BannerEvents}
 * Generated
 * by Dagger's code generator.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> 
implements MembersInjector<BannerEvents>, Provider<BannerEvents> 
{

    private Binding<AnalyticsTracker> _tracker;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ReferralMetrics> _referralMetrics;

    public BannerEvents$$InjectAdapter() 
    {
        // The plain key lets the graph create the object, the "members/" key lets it fill an
        // existing one, and true makes the binding a singleton, matching @Singleton on the class.
        super("nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents", "members/nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents", true, BannerEvents.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        // All three go into the members set and none into the get set, because the constructor
        // takes no arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public BannerEvents get() {
        BannerEvents result = new BannerEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BannerEvents object) 
    {
    	object._tracker = _tracker.get();
    	object._collectionEvents = _collectionEvents.get();
    	object._referralMetrics = _referralMetrics.get();
    }
}
