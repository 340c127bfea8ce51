/*
 * Builds and field-injects the singleton MemoryManager for a Dagger object graph. The linker first
 * calls attach, which looks up one binding per dependency by its fully qualified type name and
 * stores it in a field. get and injectMembers then read those fields, so they throw a
 * NullPointerException if called before attach. SignalFactory is passed to the constructor, while
 * DeviceUtils, ThreadUtils, BitmapUtils and PreferencesService are assigned to fields afterwards,
 * and getDependencies reports the two groups separately.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A binding for {@link MemoryManager}.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<BitmapUtils> bitmapUtilsBinding;
  private Binding<PreferencesService> preferencesServiceBinding;

  public MemoryManager$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; true marks the
    // binding as a singleton, matching @Singleton on MemoryManager.
    super("nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", "members/nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // MemoryManager.class is passed as the class that requires each binding, and this adapter's
    // class loader resolves the key.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only SignalFactory goes in getBindings because the constructor needs it; the other four
    // serve field injection only.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(bitmapUtilsBinding);
    injectMembersBindings.add(preferencesServiceBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<MemoryManager>}.
   */
  @Override
  public MemoryManager get() {
    // The constructor reads _deviceUtils before injectMembers runs here, so it gets that field
    // through its own call to the application graph.
    MemoryManager result = new MemoryManager(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<MemoryManager>}.
   */
  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._bitmapUtils = bitmapUtilsBinding.get();
    object._preferencesService = preferencesServiceBinding.get();
  }

}
