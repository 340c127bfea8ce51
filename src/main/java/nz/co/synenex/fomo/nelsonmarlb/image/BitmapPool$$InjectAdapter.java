package nz.co.synenex.fomo.nelsonmarlb.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;

/**
 * A binding representing a class that can be both constructed and injected.
 * This binding will inject the class's {@literal @}{@code
 * Inject}-annotated fields, and will invoke its {@literal @}{@code
 * Inject}-annotated methods.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  /**
   * Filled in by attach() and read in injectMembers(); must be attached before get() is called.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.image.BitmapPool", "members/nz.co.synenex.fomo.nelsonmarlb.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", BitmapPool.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", BitmapPool.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies only; the constructor takes no parameters, so getBindings is
    // left empty.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  @Override
  public BitmapPool get() {
    // The BitmapPool constructor also injects itself through the application graph, so its fields
    // are set once there and then set again here.
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }

}
