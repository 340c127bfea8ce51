/*
 * Lets Dagger fill the three injected fields of DynamicContentDownloadAndParseOperationBucket and
 * then pass the object on to the members binding of its superclass, OperationBucket. The linker
 * calls attach first to resolve the four bindings by key. getDependencies reports all four as
 * members-injection dependencies. injectMembers then reads from those bindings, so it only works
 * after attach has run.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils;

public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket> implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationBucket> supertype;

  public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding injects an existing
    // bucket rather than creating one; the bucket's constructor takes arguments that Dagger cannot
    // supply. The false marks the binding as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket", false, nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket.class);
  }
  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.SharedResourceUtils", nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    // The superclass is requested by its members key with two extra flags, so its fields are
    // injected by OperationBucket's own binding and not copied here.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket", nz.co.synenex.fomo.nelsonmarlb.operation.download.DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
    // These fields are package-private, which lets this class in the same package assign them
    // directly from each binding's get().
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass members are injected after this class's own three fields.
    supertype.injectMembers(object);
  }
}
