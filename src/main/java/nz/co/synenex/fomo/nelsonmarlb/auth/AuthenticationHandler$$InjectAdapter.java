/*
 * Fills the two @Inject fields of an AuthenticationHandler that was built elsewhere, because the
 * handler has no injectable constructor. The linker first calls attach() to look up the
 * ThreadUtils and AuthenticationModel bindings by key. injectMembers() then copies one instance
 * from each binding into the handler's fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public final class AuthenticationHandler$$InjectAdapter
    extends Binding<AuthenticationHandler> implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;

  public AuthenticationHandler$$InjectAdapter() {
    // The null provide key means the graph cannot construct handlers itself. It can only inject
    // members into handlers passed to it, as AuthenticationHandlerFactory does.
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as members-injection dependencies because no constructor needs
    // them.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
  }
}
