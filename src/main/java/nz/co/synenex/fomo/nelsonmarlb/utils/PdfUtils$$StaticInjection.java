/*
 * Fills the static PreferencesService field of PdfUtils. attach looks up the binding by key, and
 * inject, which must run after attach, writes the resolved instance into the class field.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
