/*
 * Dagger binding that supplies BackgroundExecutor by calling its no-argument constructor in get;
 * the two keys name the class for provision and member injection, and the true flag marks the
 * binding singleton.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }
}
