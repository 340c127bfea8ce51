/*
 * Creates and fills FilteredCollectionData objects for the dependency injector. attach looks up
 * the SignalFactory and BackgroundExecutor bindings by their class names, and getDependencies
 * reports both as member dependencies. get builds an instance with the package-private
 * constructor, then assigns both fields through injectMembers, so attach must have run before
 * either is called.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class FilteredCollectionData$$InjectAdapter extends Binding<FilteredCollectionData> implements MembersInjector<FilteredCollectionData>, Provider<FilteredCollectionData> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public FilteredCollectionData$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData", "members/nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollectionData", false, FilteredCollectionData.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", FilteredCollectionData.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", FilteredCollectionData.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public FilteredCollectionData get() {
    // This constructor marks the object as already persisted, so an instance built here is not
    // written until a setter or a lazy getter changes it.
    FilteredCollectionData result = new FilteredCollectionData();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FilteredCollectionData object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
