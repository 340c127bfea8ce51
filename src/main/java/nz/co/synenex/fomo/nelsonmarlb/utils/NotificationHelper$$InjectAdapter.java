/*
 * Lets Dagger provide NotificationHelper, which has no dependencies, so no attach step is needed.
 * get calls the no-argument constructor, and the true flag makes the binding a singleton.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.NotificationHelper", "members/nz.co.synenex.fomo.nelsonmarlb.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();
    return result;
  }

}
