/*
 * Builds an AuthenticationModel for the graph in two stages. attach() resolves seven bindings by
 * key, and getDependencies() splits them into the two needed by the constructor and the five set
 * afterwards on fields. get() calls the constructor with a SignalFactory and an
 * AuthenticationProvider, then injectMembers() fills the remaining fields. Those five fields are
 * therefore still null while the constructor runs.
 */
package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public final class AuthenticationModel$$InjectAdapter
    extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<SettingsService> _settingsService;

  public AuthenticationModel$$InjectAdapter() {
    // The true flag matches @Singleton, so the graph reuses one model, and every handler it
    // injects shares the same change signal and current operation.
    super("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These two bindings go in getBindings because get() passes them to the constructor, which
    // subscribes to the provider's change signal straight away.
    getBindings.add(_signalFactory);
    getBindings.add(_authenticationProvider);
    // The other five are only members-injection dependencies, since they are assigned to fields
    // after construction.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AuthenticationModel get() {
    // The constructor uses only its two arguments. The provider-change handler it registers reads
    // _settingsService and _pinManager when it fires, so it depends on injectMembers below having
    // set those fields by then.
    AuthenticationModel result = new AuthenticationModel(_signalFactory.get(), _authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationModel object) {
    // Each get() hands over whatever instance its binding provides; the adapter keeps no reference
    // of its own to these values.
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    object._settingsService = _settingsService.get();
  }
}
