/*
 * Lets Dagger build PinNotificationService instances and fill their one injected field. attach
 * resolves the PinManager binding from the linker by key, and getDependencies reports it for
 * members injection. get creates the service with its no-argument constructor and then copies the
 * PinManager instance in through injectMembers, which needs attach to have run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
  private Binding<PinManager> _pinManager;

  public PinNotificationService$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
  }
  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pinManager);
  }
  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(PinNotificationService object) {
    object._pinManager = _pinManager.get();
  }
}
