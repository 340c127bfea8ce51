/*
 * Dagger binding for ScrollerFactory; get calls the no-argument constructor, and the true flag
 * passed to Binding marks the binding singleton, so one factory is shared.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory", "members/nz.co.synenex.fomo.nelsonmarlb.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }
}
