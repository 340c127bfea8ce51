/*
 * Dagger binding that supplies new UnversionedReference objects and fills their injected fields.
 * attach resolves the SignalFactory, BackgroundExecutor and OperationFactory bindings through the
 * Linker. getDependencies reports those bindings to the graph. get builds an instance and hands it
 * to injectMembers, which copies each resolved value into the matching field. attach must run
 * before get or injectMembers, because the three binding fields stay null until it does.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements Provider<UnversionedReference>, MembersInjector<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The first key names the provided type and the second names its members injection.
    // NOT_SINGLETON makes every get call build a fresh instance.
    super("nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference<T>", "members/nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference", NOT_SINGLETON, UnversionedReference.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified name, records UnversionedReference
    // as the class that needs it, and resolves through this adapter's class loader.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies rather than constructor arguments, so they go only into the
    // members set and getBindings is left empty.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public UnversionedReference get() {
    // Uses the package-private no-argument constructor, which marks the object as already
    // persisted.
    UnversionedReference result = new UnversionedReference<>();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UnversionedReference object) {
    // The target fields are package-private, so this same-package adapter can assign them
    // directly; postConstruct relies on _signalFactory being filled here first.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }

}
