package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation that helps inject the dependencies
 * into nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils>
                                               implements Provider<TimeUtils> {

  /**
   * Creates a new binding to the constructor. Injects {@link nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils}
   */
  public TimeUtils$$InjectAdapter() {
    // The singleton flag is true, matching @Singleton on TimeUtils.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Retrieve an instance when not yet instantiated. Requires all of the {@code @Inject} fields and
   * {@code Inject} methods be injected and can use {@code @Provides} methods.
   *
   * @return newly instantiated object.
   */
  @Override
  public TimeUtils get() {
    // No fields to inject, so there is no injectMembers step.
    TimeUtils result = new TimeUtils();
    return result;
  }
}
