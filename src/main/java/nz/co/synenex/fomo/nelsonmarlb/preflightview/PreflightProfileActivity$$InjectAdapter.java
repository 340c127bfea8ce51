/*
 * Lets the Dagger object graph build and inject PreflightProfileActivity. attach asks the Linker
 * for the DeviceUtils and PinManager bindings and for DpsActivity's members binding, and
 * getDependencies reports all three as member-injection dependencies. injectMembers fills the two
 * fields, then hands the same object to the supertype binding so fields declared on DpsActivity
 * are set as well. attach must run before get or injectMembers, because the binding fields stay
 * null until it does.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertypeBinding;

  public PreflightProfileActivity$$InjectAdapter() {
    // The first key lets the graph provide the activity as a type, and the "members/" key lets it
    // inject an existing instance.
    super("nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProfileActivity", "members/nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The "members/" key requests the injector for DpsActivity's fields, not a provider of
    // DpsActivity instances.
    supertypeBinding = (Binding<DpsActivity>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public PreflightProfileActivity get() {
    // The activity is built with its no-arg constructor and then injected before it is returned.
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // This class's own fields are set first, and then the superclass's injected fields are filled
    // on the same object.
    supertypeBinding.injectMembers(object);
  }

}
