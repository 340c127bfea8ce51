package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding for members of {@link CollectionDrawerLayout}.
 */
public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout> implements MembersInjector<CollectionDrawerLayout> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public CollectionDrawerLayout$$InjectAdapter() {
    // The key prefix members/ marks this as a members-only binding; false means not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionDrawerLayout", false, CollectionDrawerLayout.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names; renaming or moving a dependency class without updating
    // these strings breaks linking at run time.
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization", CollectionDrawerLayout.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field injections, so they are reported as members bindings, none as
    // constructor dependencies.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(CollectionDrawerLayout object) {
    // Must run before the constructor reads _chromeCustomization or posts through _threadUtils.
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
