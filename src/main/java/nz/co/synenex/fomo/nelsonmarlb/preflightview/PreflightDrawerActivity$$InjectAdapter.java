/*
 * Tells Dagger how to build a PreflightDrawerActivity and fill its fields. attach looks up one
 * binding for PreferencesService and one for the members DpsActivity declares. getDependencies
 * reports both bindings to the linker, and injectMembers sets the service field, then hands the
 * same object to the superclass binding. attach must run before get or injectMembers, because both
 * read the binding fields it sets.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * A dagger binding adapter for {@link nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity}.
 *
 * @see PreflightDrawerActivity
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity>
        implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<DpsActivity> _dpsActivity;

    public PreflightDrawerActivity$$InjectAdapter() {
        // The first key answers get() and the members/ key answers injectMembers; false means the
        // binding is not a singleton, so each get() builds a new activity.
        super("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity", "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
    }

    /**
     * Used internally by the Dagger framework to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
        // The members/ key asks for field injection of DpsActivity, not construction; false lets
        // linking go ahead even if DpsActivity has no injectable fields.
        _dpsActivity = (Binding<DpsActivity>)
                linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity", PreflightDrawerActivity.class,
                        getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to getBindings because the no-argument constructor needs no bindings;
        // both bindings are used only for member injection.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_dpsActivity);
    }

    @Override
    public PreflightDrawerActivity get() {
        PreflightDrawerActivity result = new PreflightDrawerActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightDrawerActivity object) {
        object._preferencesService = _preferencesService.get();
        // Delegates to the superclass binding so fields declared in DpsActivity are filled on this
        // same object.
        _dpsActivity.injectMembers(object);
    }

}
