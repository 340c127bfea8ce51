/*
 * Injects the tracker field into an OverlayTracker that already exists; it cannot create one.
 * OverlayTracker's constructor asks the graph for this injection, and attach must run before
 * injectMembers.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link OverlayTracker}
 * Generated
 * by Dagger's code generator.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> 
implements MembersInjector<OverlayTracker> 
{

    private Binding<AnalyticsTracker> _tracker;

    public OverlayTracker$$InjectAdapter() 
    {
        // The null provide key and false mean the graph can only inject an existing
        // OverlayTracker, never provide or share one.
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.analytics.OverlayTracker", false, OverlayTracker.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        injectMembersBindings.add(_tracker);
    }

    @Override
    public void injectMembers(OverlayTracker object) 
    {
    	object._tracker = _tracker.get();
    }
}
