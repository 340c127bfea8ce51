/*
 * Supplies the authentication provider to a SignInOperation, then runs the Operation members
 * injection on the same object. The null provide key limits this adapter to member injection,
 * matching an operation that must be built with a username and password. attach resolves the
 * bindings, getDependencies declares both as members dependencies, and injectMembers must run
 * after attach.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;

public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    super(null, "members/nz.co.synenex.fomo.nelsonmarlb.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignInOperation object) {
    // The subclass field is set before the supertype injection, so Operation's own members are
    // filled last.
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }
}
