package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Dagger binding that builds OperationManager from four injected dependencies; the true argument
 * marks it a singleton.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
    implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<TimeUtils> timeUtils;

  public OperationManager$$InjectAdapter() {
    // The first name is the provision key, the second the members-injection key for the same
    // class.
    super("nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager", "members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager", true, OperationManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is only called once
   * all bindings have been created.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name and resolved when the graph
    // is linked.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", OperationManager.class, getClass().getClassLoader());
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ActivityLifecycleService", OperationManager.class, getClass().getClassLoader());
    timeUtils = (Binding<TimeUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.TimeUtils", OperationManager.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding for the injectable dependencies of this type,
   * and any entry point requests that were added.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed, since the class has no injected fields.
    getBindings.add(executor);
    getBindings.add(networkUtils);
    getBindings.add(activityLifecycleService);
    getBindings.add(timeUtils);
  }

  /**
   * Returns an instance of OperationManager
   * injecting its requested dependencies.
   */
  @Override
  public OperationManager get() {
    // Called by the singleton binding, so each graph creates one instance.
    OperationManager result = new OperationManager(executor.get(), networkUtils.get(), activityLifecycleService.get(), timeUtils.get());
    return result;
  }
}
