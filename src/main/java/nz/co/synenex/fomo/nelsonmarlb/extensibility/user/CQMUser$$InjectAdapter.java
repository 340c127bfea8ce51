/*
 * Builds CQMUser instances for the Dagger graph and fills their injected fields. attach looks up
 * the bindings for the entitlement service, authentication model, network utils and the
 * CQMCordovaPlugin members binding, and getDependencies reports all four as members-injection
 * dependencies. get constructs an instance and passes it to injectMembers, which assigns the three
 * fields and then hands the object to the superclass binding. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package nz.co.synenex.fomo.nelsonmarlb.extensibility.user;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin;
import nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils;

public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements Provider<CQMUser>, MembersInjector<CQMUser> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMUser$$InjectAdapter() {
    // The first key lets the graph hand out CQMUser instances, the "members/" key lets it inject
    // fields into existing ones, and false marks the binding as not a singleton.
    super("nz.co.synenex.fomo.nelsonmarlb.extensibility.user.CQMUser", "members/nz.co.synenex.fomo.nelsonmarlb.extensibility.user.CQMUser", false, CQMUser.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
    // The superclass is requested by its "members/" key, so this binding can inject that class's
    // fields into the same object rather than provide a new instance.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMUser get() {
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMUser object) {
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._networkUtils = _networkUtils.get();
    // Superclass fields are injected after this class's own three fields.
    supertype.injectMembers(object);
  }

}
