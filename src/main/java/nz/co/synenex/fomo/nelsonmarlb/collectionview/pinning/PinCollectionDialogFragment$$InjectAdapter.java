/*
 * Lets Dagger build and fill a PinCollectionDialogFragment without reflection. attach asks the
 * linker for the bindings of the three dependencies by their class-name keys, and getDependencies
 * reports them as members-injection needs so the graph can check them. injectMembers copies one
 * instance from each binding into the fragment's package-visible fields. get pairs the no-argument
 * constructor with injectMembers, so attach must have run before either is called.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
  private Binding<PinManager> _pinManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PinCollectionDialogFragment$$InjectAdapter() {
    // The plain class-name key is used when the fragment is requested as a dependency, and the
    // "members/" key when an existing instance only needs its fields injected.
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinCollectionDialogFragment", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
  }
  @Override
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }
  @Override
  public PinCollectionDialogFragment get() {
    PinCollectionDialogFragment result = new PinCollectionDialogFragment();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(PinCollectionDialogFragment object) {
    // Each call asks the binding again, so whether two fragments share these objects depends on
    // how those bindings are scoped.
    object._pinManager = _pinManager.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
