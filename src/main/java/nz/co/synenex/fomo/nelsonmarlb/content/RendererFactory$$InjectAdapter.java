/*
 * Dagger binding that creates RendererFactory instances and fills their injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its key string.
 * getDependencies then reports the executor as a construction dependency and the four fields as
 * member dependencies. get builds the factory from the executor and then calls injectMembers,
 * which assigns the PdfManager, BitmapFactory, ThreadUtils and FileUtils fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding for the nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory class.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
        implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
    private Binding<BackgroundExecutor> parameter_executor;
    private Binding<PdfManager> field__pdfManager;
    private Binding<BitmapFactory> field__bitmapFactory;
    private Binding<ThreadUtils> field__threadUtils;
    private Binding<FileUtils> field__fileUtils;

    public RendererFactory$$InjectAdapter() {
        // Registered under both a provide key and a members/ key, and flagged as a singleton to
        // match the class's @Singleton annotation.
        super("nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory",
                "members/nz.co.synenex.fomo.nelsonmarlb.content.RendererFactory",
                true, RendererFactory.class);
    }

    /**
     * Links the constructor parameter and the members injections in {@code RendererFactory} to their bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Constructor parameter.
        parameter_executor = (Binding<BackgroundExecutor>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());

        // Injected fields.
        field__pdfManager = (Binding<PdfManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
        field__bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
        field__threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
        field__fileUtils = (Binding<FileUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
    }

    /**
     * Contributes the bindings needed to construct the object and to inject its members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor is needed to call the constructor, so it goes in getBindings; the fields
        // only matter for member injection.
        getBindings.add(parameter_executor);
        injectMembersBindings.add(field__pdfManager);
        injectMembersBindings.add(field__bitmapFactory);
        injectMembersBindings.add(field__threadUtils);
        injectMembersBindings.add(field__fileUtils);
    }

    /**
     * Returns a new instance built with the injected {@code BackgroundExecutor}, with its members injected.
     */
    @Override
    public RendererFactory get() {
        // Fields are assigned only after the constructor returns, so the constructor must not read
        // them; it uses only the executor.
        RendererFactory result = new RendererFactory(parameter_executor.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects pending bindings into member fields annotated with @Inject.
     */
    @Override
    public void injectMembers(RendererFactory object) {
        // Needs attach to have run first, because the binding fields are null until then.
        object._pdfManager = field__pdfManager.get();
        object._bitmapFactory = field__bitmapFactory.get();
        object._threadUtils = field__threadUtils.get();
        object._fileUtils = field__fileUtils.get();
    }
}
