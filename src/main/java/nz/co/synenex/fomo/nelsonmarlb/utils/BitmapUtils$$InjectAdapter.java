package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding for BitmapUtils, with no dependencies.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {
  public BitmapUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
