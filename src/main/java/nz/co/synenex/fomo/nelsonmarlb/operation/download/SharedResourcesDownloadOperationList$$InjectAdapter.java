/*
 * Dagger binding that fills the injectable fields of an existing
 * SharedResourcesDownloadOperationList rather than constructing one. attach looks up one binding
 * for each dependency through the Linker. getDependencies reports those bindings to the graph.
 * injectMembers copies a value from each binding into the target's fields and then hands the
 * object to the OperationList members binding for the superclass's fields. attach has to run
 * before injectMembers, because until then every binding field is null.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

/**
 * A {@code Binding<SharedResourcesDownloadOperationList>} implementation which satisfies
 * dependencies of instances of SharedResourcesDownloadOperationList, as well as
 * following any  injectable fields in super classes.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter extends Binding<SharedResourcesDownloadOperationList> implements MembersInjector<SharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<OperationList> _operationList;

  public SharedResourcesDownloadOperationList$$InjectAdapter() {
    // Only a members key is given and the provide key is null, so this binding injects an existing
    // instance and never creates one; the false means it is not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // This asks for the superclass's members key rather than a provider, so OperationList's own
    // injectable fields are filled by that binding and not repeated here.
    _operationList = (Binding<OperationList>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding for the injectable dependencies of the given injectable.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members-injection set and none into getBindings, because they
    // are used only for field injection.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_operationList);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying its' dependencies.
   */
  @Override  public void injectMembers(SharedResourcesDownloadOperationList object) {
    // The subclass fields are assigned first, then the superclass binding runs on the same object.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    _operationList.injectMembers(object);
  }

}
