package nz.co.synenex.fomo.nelsonmarlb.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationList;

/**
 * A members injector for nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperationList.
 */
public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList> implements MembersInjector<UnpinCollectionOperationList> {
  /**
   * Bindings are resolved by attach and read by injectMembers, so attach must run first.
   */
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;

  public UnpinCollectionOperationList$$InjectAdapter() {
    // A null provider key and the "members/" prefix register this binding as a members injector
    // only, not as a constructor provider.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
  }

  /**
   * Requests the bindings for the injected fields and the super-class members.
   * @param linker linker
   */
  @Override
  public void attach(Linker linker) {
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents", UnpinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, getClass().getClassLoader());
    // The trailing false, true arguments request the super-class binding as a members injection
    // that is not mandatory, so OperationList's own fields get filled if it has any.
    supertype = (Binding<OperationList>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.OperationList", UnpinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the members injection dependencies.
   * @param getBindings getBindings
   * @param injectMembersBindings Set of dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the {@code @Inject} fields of the provided instance, then the
   * members of the super-class.
   *
   * @param object An object to inject.
   */
  @Override
  public void injectMembers(UnpinCollectionOperationList object) {
    object._collectionEvents = _collectionEvents.get();
    object._pinManager = _pinManager.get();
    // Super-class members are injected after this class's two fields.
    supertype.injectMembers(object);
  }
}
