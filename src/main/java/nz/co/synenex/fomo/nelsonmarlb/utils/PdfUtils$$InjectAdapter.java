/*
 * Lets Dagger create PdfUtils through its no-argument constructor. The false flag means the
 * instance is not cached as a singleton.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils> implements Provider<PdfUtils> {

  public PdfUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.PdfUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.PdfUtils", false, PdfUtils.class);
  }

  @Override
  public PdfUtils get() {
    PdfUtils result = new PdfUtils();
    return result;
  }

}
