/*
 * Tells Dagger how to build a PreflightLoginActivity and fill its fields. attach requests bindings
 * for four services, PreferencesService, ExternalIntentHandler, PreflightModel and PinManager,
 * plus the members binding of DpsActivity. getDependencies lists all five as member-injection
 * dependencies so the linker resolves them together. injectMembers sets the four service fields
 * from their bindings, then delegates to DpsActivity's binding for the inherited fields. attach
 * must run before get or injectMembers, because both use the binding fields it fills.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * A dagger binding adapter for {@link nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity}.
 *
 * @see PreflightLoginActivity
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity>
        implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
    private Binding<PreferencesService> _preferenceService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<PreflightModel> _preflightModel;
    private Binding<PinManager> _pinManager;
    private Binding<DpsActivity> _dpsActivity;

    public PreflightLoginActivity$$InjectAdapter() {
        // get() is served by the first key and injectMembers by the members/ key; false makes it a
        // non-singleton, so each get() yields a new activity.
        super("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity", "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
    }

    /**
     * Used internally by the Dagger framework to link bindings/providers together.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferenceService = (Binding<PreferencesService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
        // Requests DpsActivity's members binding, not its constructor; false lets linking go ahead
        // even if DpsActivity declares no injectable fields.
        _dpsActivity = (Binding<DpsActivity>)
                linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity", PreflightLoginActivity.class,
                        getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because construction takes no arguments; all five bindings serve
        // member injection only.
        injectMembersBindings.add(_preferenceService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_dpsActivity);
    }

    @Override
    public PreflightLoginActivity get() {
        PreflightLoginActivity result = new PreflightLoginActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightLoginActivity object) {
        // Each field takes whatever its binding's get() returns; the superclass fields are filled
        // last on the same object.
        object._preferenceService = _preferenceService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._preflightModel = _preflightModel.get();
        object._pinManager = _pinManager.get();
        _dpsActivity.injectMembers(object);
    }

}
