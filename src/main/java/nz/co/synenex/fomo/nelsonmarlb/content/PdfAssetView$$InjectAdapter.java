package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * A binding for members of classes that extend PdfAssetView.
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
    /**
     * Both bindings are set in attach, and getDependencies and injectMembers rely on attach having
     * run first.
     */
    private Binding<PreferencesService> _preferencesService;
    private Binding<AssetView> supertype;

    public PdfAssetView$$InjectAdapter() {
        // The null provide key makes this a members-only binding that injects into instances
        // created elsewhere. False means it is not a singleton.
        super(null,
                "members/nz.co.synenex.fomo.nelsonmarlb.content.PdfAssetView",
                false, PdfAssetView.class);
    }

    /**
     * Links members injections in {@code PdfAssetView} to their bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());

        // Members of the parent class are injected through its 'members/' binding.
        supertype = (Binding<AssetView>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Contributes the bindings needed to inject the members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are member injections. Nothing is needed for construction, so
        // getBindings is left untouched.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects pending bindings into member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(PdfAssetView object) {
        object._preferencesService = _preferencesService.get();

        // Then inject the members of the parent class.
        supertype.injectMembers(object);
    }

}
