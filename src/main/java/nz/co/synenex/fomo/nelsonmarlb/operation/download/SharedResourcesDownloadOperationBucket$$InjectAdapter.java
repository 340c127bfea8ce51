/*
 * Dagger members-injection binding for SharedResourcesDownloadOperationBucket. attach asks the
 * linker for the OperationFactory binding and for OperationBucket's members binding,
 * getDependencies reports both, and injectMembers sets _operationFactory and then runs the
 * base-class injection on the same object. Both bindings start null, so attach has to run before
 * injectMembers. With no provide key, it only fills instances that were created elsewhere, such as
 * through the public constructor.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;

/**
 * A binding representing a field or method injection only.
 *
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter
    extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  /**
   * Handles the members that OperationBucket itself declares for injection, so the base-class
   * fields are filled too.
   */
  private Binding<OperationBucket> supertype;

  /**
   * Creates a binding for field or method injection only.
   */
  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    super(
        null /* provideKey */, "members/nz.co.synenex.fomo.nelsonmarlb.operation.download.SharedResourcesDownloadOperationBucket",
        false /* singleton */,
        SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  @SuppressWarnings("unchecked") 
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)
        linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class,
            getClass().getClassLoader());
    supertype = (Binding<OperationBucket>)
        linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class,
            getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both count as members-injection dependencies because only injectMembers uses them;
    // construction needs none.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
