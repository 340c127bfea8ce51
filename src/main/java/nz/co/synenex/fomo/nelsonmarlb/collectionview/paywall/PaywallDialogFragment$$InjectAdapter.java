package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * A {@code Binding<PaywallDialogFragment>} which depends on four other
 * bindings and is not scoped as a singleton.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
    implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
  /**
   * Each field is the binding for the matching injected field of the fragment, filled in by
   * attach.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DatabaseUtils> _databaseUtils;

  public PaywallDialogFragment$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so every get() builds a new
    // fragment.
    super("nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallDialogFragment", "members/nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Requests bindings by fully qualified type name; renaming or moving an injected type requires
    // updating these keys.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the members of this type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as members-injection dependencies only, since the fragment is built by its
    // no-argument constructor rather than by constructor injection.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_databaseUtils);
  }

  /**
   * Returns a new instance of the bound type with its members injected.
   */
  @Override
  public PaywallDialogFragment get() {
    PaywallDialogFragment result = new PaywallDialogFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(PaywallDialogFragment object) {
    // These assignments write package-private fields directly, so the adapter must stay in the
    // fragment's package and the fields must not become private.
    object._viewFactory = _viewFactory.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._databaseUtils = _databaseUtils.get();
  }

}
