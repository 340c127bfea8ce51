/*
 * Dagger 1 members-injection binding for BrowseView. attach resolves one binding for each injected
 * field and a members binding for the DpsRecyclerView superclass. getDependencies reports those
 * bindings to the graph. injectMembers copies each resolved instance into the matching
 * package-private field of BrowseView, then hands the object to the superclass injector. attach
 * must run before injectMembers, because the binding fields stay null until it does.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.DpsRecyclerView;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code BrowseView} members.
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView>
    implements MembersInjector<BrowseView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // The null provide key and the "members/" prefix mean this binding only fills the fields of an
    // existing instance and never constructs a BrowseView; the false flag marks it as not a
    // singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView", false, BrowseView.class);
  }

  /**
   * Used internally by the Dagger framework to link bindings/providers together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());
    // The superclass binding is requested with mustHaveInjections false and library true, so
    // linking does not fail when DpsRecyclerView declares no injected members of its own.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding(
        "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.DpsRecyclerView", BrowseView.class,
        getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members-injection set and none into getBindings, since this
    // adapter fills fields but never provides a BrowseView.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BrowseView object) {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    object._memoryManager = _memoryManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Superclass fields are injected after this class's own fields; each get() above resolves
    // through the binding linked in attach.
    supertype.injectMembers(object);
  }

}
