/*
 * Unlike the other operation adapters here, this one constructs SignOutOperation objects as well
 * as injecting them, since the operation takes no arguments. get builds an instance with the
 * no-argument constructor and runs injectMembers on it. That sets the authentication provider and
 * then applies the Operation members binding. attach has to run before either get or
 * injectMembers, because both read the bindings it resolves.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;

public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // Registering a provide key lets the graph hand out new instances. The false flag leaves the
    // binding unscoped, so each get returns a fresh object.
    super("nz.co.synenex.fomo.nelsonmarlb.operation.SignOutOperation", "members/nz.co.synenex.fomo.nelsonmarlb.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/nz.co.synenex.fomo.nelsonmarlb.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOutOperation get() {
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }
}
