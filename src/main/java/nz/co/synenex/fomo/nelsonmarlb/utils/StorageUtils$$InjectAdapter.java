package nz.co.synenex.fomo.nelsonmarlb.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A {@link dagger.internal.Binding} implementation that helps inject the dependencies
 * into nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
                                                  implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> parameter__sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter__backgroundExecutor;
  private Binding<SignalFactory> parameter__signalFactory;
  private Binding<ActivityLifecycleService> parameter__activityLifecycleService;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  /**
   * Creates a new binding to the constructor. Injects {@link nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils}
   */
  public StorageUtils$$InjectAdapter() {
    // Arguments: provider key, members-injection key, singleton flag, and the injected class.
    super("nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils", "members/nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   *
   * @param linker the linker that creates this StorageUtils dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Requests every dependency by its fully qualified key; a rename of any type listed here must
    // be matched in these strings.
    parameter__sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
    parameter__backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
    parameter__signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
    parameter__activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieves a binding's dependencies given the
   * bindings that need them.
   *
   * @param getBindings collection of this binding's dependencies.
   * @param injectMembersBindings collection of {@link dagger.MembersInjector} dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor parameters go to getBindings, while the @Inject fields go to
    // injectMembersBindings.
    getBindings.add(parameter__sharedPreferencesFactory);
    getBindings.add(parameter__backgroundExecutor);
    getBindings.add(parameter__signalFactory);
    getBindings.add(parameter__activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  /**
   * Retrieve an instance when not yet instantiated. Requires all of the {@code @Inject} fields and
   * {@code Inject} methods be injected and can use {@code @Provides} methods.
   *
   * @return newly instantiated object.
   */
  @Override
  public StorageUtils get() {
    // The object is constructed before its fields are injected, so the constructor must not rely
    // on the injected fields.
    StorageUtils result = new StorageUtils(parameter__sharedPreferencesFactory.get(), parameter__backgroundExecutor.get(), parameter__signalFactory.get(), parameter__activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code StorageUtils}. Notice
   * that this method does not inject dependencies into the fields instantiated in the
   * constructor. The method {@link #get} will inject those fields
   * since it creates the object through the
   * {@code StorageUtils} constructor.
   *
   * @param object needing dependencies injected into the fields and methods by the
   *        {@link dagger.ObjectGraph}
   */
  @Override
  public void injectMembers(StorageUtils object) {
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }
}
