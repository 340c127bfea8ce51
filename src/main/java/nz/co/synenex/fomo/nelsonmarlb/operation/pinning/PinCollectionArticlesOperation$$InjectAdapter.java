/*
 * Dependency-injection binding that fills the injected fields of PinCollectionArticlesOperation.
 * attach asks the linker for bindings of the purge manager, the exception utilities, the pin
 * utilities and the members binding of the Operation superclass. getDependencies reports all four
 * as members-injection dependencies, and injectMembers copies each resolved instance into the
 * target before letting the superclass binding inject its own members. attach must have run before
 * injectMembers, since the binding fields start out null.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils;

public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // Only a members key is given, with no provider key, so this binding fills fields of an
    // existing instance rather than creating one; false marks it as not a singleton.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field-injection binding, not for a way to
    // construct an Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionArticlesOperation object) {
    // Direct assignment works because the target's injected fields are package-private and this
    // adapter is in the same package.
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    supertype.injectMembers(object);
  }
}
