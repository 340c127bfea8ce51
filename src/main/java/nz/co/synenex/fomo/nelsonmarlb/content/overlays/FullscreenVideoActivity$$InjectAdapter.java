/*
 * Wires FullscreenVideoActivity into a Dagger 1 object graph. attach asks the linker for bindings
 * of the activity's three injected fields and for DpsActivity's members binding. getDependencies
 * reports all four as members-injection dependencies. injectMembers fills the fields from those
 * bindings and then hands the object to the superclass binding. get builds a new activity and
 * injects it. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key covers field injection alone; false
    // marks the binding as not a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenVideoActivity", "members/nz.co.synenex.fomo.nelsonmarlb.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // The "members/" key requests only DpsActivity's field injection, not a way to construct it;
    // the trailing false and true relax the need for injectable members and flag a library
    // binding.
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding lands in the members set, since fields are set only by injectMembers;
    // getBindings stays empty because get uses the no-argument constructor.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // The superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
