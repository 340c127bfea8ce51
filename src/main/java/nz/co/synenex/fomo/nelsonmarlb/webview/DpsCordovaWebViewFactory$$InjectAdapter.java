package nz.co.synenex.fomo.nelsonmarlb.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A {@code javax.inject.Provider}-binding for {@link DpsCordovaWebViewFactory}.
 * It performs field injection.
 */
public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements MembersInjector<DpsCordovaWebViewFactory>, Provider<DpsCordovaWebViewFactory> {
    /**
     * Dagger binding for the BackgroundExecutor constructor argument.
     */
    private Binding<BackgroundExecutor> executorBinding;
    /**
     * Dagger binding for the field-injected ExtensibilityUtils.
     */
    private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

    /**
     * Creates a binding for {@link DpsCordovaWebViewFactory},
     * field injections.
     */
    public DpsCordovaWebViewFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // the class.
        super("nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory", "members/nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
    }

    /**
     * Links this adapter to the runtime Dagger-generated graph, collecting details on dependencies.
     *
     * @see Linker#requestBinding
     * @see Binding#attach
     */
    @Override public void attach(Linker linker) {
	// Implicit Binding for DpsCordovaWebViewFactory(nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor)
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
        // Requested with the factory class as the requiring type so linking errors name it.
        extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    }

    /**
     * Notifies the framework of all direct dependencies required to provision
     * or inject this key.
     *
     * @see Binding#getDependencies
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor is needed to construct the instance.
        getBindings.add(executorBinding);
        // ExtensibilityUtils is needed only for field injection after construction.
        injectMembersBindings.add(extensibilityUtilsBinding);
    }

    /**
     * Returns an instance of {@link DpsCordovaWebViewFactory}, injecting its fields.
     */
    @Override public DpsCordovaWebViewFactory get() {
        // Construct first, then inject fields, so _extensibilityUtils is null inside the
        // constructor.
        DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields of {@code object}.
     */
    @Override public void injectMembers(DpsCordovaWebViewFactory object) {
        // Overwrites the field on every call, including on instances built elsewhere.
        object._extensibilityUtils = extensibilityUtilsBinding.get();
    }
}
