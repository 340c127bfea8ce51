/*
 * Dagger binding for ThreadUtils that returns a new instance from get, marked singleton by the
 * true flag. The Handler and wrapper map are static, so every instance shares them.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }
}
