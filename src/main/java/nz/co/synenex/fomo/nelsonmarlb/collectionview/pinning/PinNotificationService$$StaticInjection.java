/*
 * Fills the static PinUtils field of PinNotificationService. attach resolves the PinUtils binding
 * from the linker, and inject then stores its instance, so the service's static helpers that use
 * _pinUtils need inject to have run first.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PinNotificationService$$StaticInjection extends StaticInjection {
  private Binding<PinUtils> _pinUtils;

  @Override
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
  }
  @Override
  public void inject() {
    PinNotificationService._pinUtils = _pinUtils.get();
  }
}
