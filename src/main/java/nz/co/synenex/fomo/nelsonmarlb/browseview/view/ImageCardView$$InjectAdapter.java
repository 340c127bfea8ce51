/*
 * Dagger 1 members-injection binding for ImageCardView. It fills the view's @Inject fields and
 * then hands the same instance to CardView's members binding. The linker first calls attach() to
 * resolve one binding per field plus the supertype binding. getDependencies() then reports those
 * bindings so they are linked before use, and injectMembers() pulls a value from each. attach()
 * must run before the other two methods, because until then every binding field is null.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Dagger members injection adapter for {@link ImageCardView}.
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView> {
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ApplicationDownloadManager> _downloadManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FontUtils> _fontUtils;
    private Binding<OperationManager> _operationManager;
    private Binding<PreferencesService> _preferencesService;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<OperationFactory> _operationFactory;
    /**
     * Members binding for CardView, the superclass. injectMembers() delegates to it so that fields
     * declared higher in the hierarchy are filled too.
     */
    private Binding<CardView> supertype;

    /**
     * A null provide key with a "members/" key means this binding can only inject into an existing
     * instance and cannot construct one. The false flag marks it as not a singleton, and
     * ImageCardView.class is recorded as the requirer.
     */
    public ImageCardView$$InjectAdapter() {
        super(null, "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView", false, ImageCardView.class);
    }

    /**
     * Requests the bindings for all @Inject fields of ImageCardView and for its supertype.
     *
     * @param linker The linker used to resolve the bindings.
     */
    @Override public void attach(Linker linker) {
        // Each request is keyed by the fully qualified type name and passes ImageCardView.class as
        // the requirer, so a failure to resolve points at this view. The adapter's own class
        // loader is used to find generated bindings.
        _settingsService = (Binding<SettingsService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", ImageCardView.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", ImageCardView.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", ImageCardView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", ImageCardView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", ImageCardView.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents", ImageCardView.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.BannerEvents", ImageCardView.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils", ImageCardView.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager", ImageCardView.class, getClass().getClassLoader());
        _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.download.ApplicationDownloadManager", ImageCardView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", ImageCardView.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", ImageCardView.class, getClass().getClassLoader());
        // The supertype is requested by its "members/" key with the two extra flags false and
        // true. Dagger's linker uses those flags for members-only supertype lookups, which keeps
        // this request apart from the field requests above.
        supertype = (Binding<CardView>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView", ImageCardView.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings needed for members injection.
     *
     * @param setGetBindings Bindings needed by get(); unused here.
     * @param setInjectMembersBindings Bindings needed by injectMembers().
     */
    @Override public void getDependencies(Set<Binding<?>> setGetBindings, Set<Binding<?>> setInjectMembersBindings) {
        // Nothing is added to setGetBindings because this binding cannot provide instances. All
        // thirteen bindings, including the supertype, are needed only when injecting members.
        setInjectMembersBindings.add(_settingsService);
        setInjectMembersBindings.add(_preferencesService);
        setInjectMembersBindings.add(_executor);
        setInjectMembersBindings.add(_threadUtils);
        setInjectMembersBindings.add(_collectionEvents);
        setInjectMembersBindings.add(_articleEvents);
        setInjectMembersBindings.add(_bannerEvents);
        setInjectMembersBindings.add(_fontUtils);
        setInjectMembersBindings.add(_operationManager);
        setInjectMembersBindings.add(_downloadManager);
        setInjectMembersBindings.add(_deviceUtils);
        setInjectMembersBindings.add(_operationFactory);
        setInjectMembersBindings.add(supertype);
    }

    /**
     * Injects the @Inject fields of the given instance, then those of its supertype.
     *
     * @param object The ImageCardView instance to inject.
     */
    @Override public void injectMembers(ImageCardView object) {
        // The fields are assigned directly, which works only because ImageCardView declares them
        // without private and this adapter lives in the same package. Each get() asks the resolved
        // binding for a value at injection time.
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
        object._collectionEvents = _collectionEvents.get();
        object._articleEvents = _articleEvents.get();
        object._bannerEvents = _bannerEvents.get();
        object._fontUtils = _fontUtils.get();
        object._operationManager = _operationManager.get();
        object._downloadManager = _downloadManager.get();
        object._deviceUtils = _deviceUtils.get();
        object._operationFactory = _operationFactory.get();
        // The supertype is injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
