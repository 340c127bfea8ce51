package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * {@link dagger.internal.Binding Binding} for {@code AbstractEntityViewController.java}
 */
public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ChromeCustomization> _chromeCustomization;


    public AbstractEntityViewController$$InjectAdapter() {
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
    }

    /**
     * {@inheritDoc}
     *
     * @param linker required to attach {@link dagger.internal.Binding Bindings} to your object graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Looks up each binding by its fully qualified type name. The names must stay in step with
        // the field types, or linking fails.
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", AbstractEntityViewController.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", AbstractEntityViewController.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     *
     * @param getBindings may be populated with the dependencies of {@code type}
     * @param injectMembersBindings may be populated with the dependencies of {@code type}'s injectable members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are member dependencies; the constructor-dependency set is left empty because
        // the instance is never built here.
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_chromeCustomization);
    }

    /**
     * Injects the values of {@code type}'s injectable members.
     *
     * @param object the instance whose injectable members should be set
     */
    @Override
    public void injectMembers(AbstractEntityViewController object) {
        // Writes the package-private fields directly, which is why this adapter must live in the
        // same package as the controller.
        object._authenticationModel = _authenticationModel.get();
        object._preferencesService = _preferencesService.get();
        object._chromeCustomization = _chromeCustomization.get();
    }

}
