/*
 * Lets the graph both construct and member-inject an AuthenticationHandlerFactory. attach()
 * resolves the ObjectGraph binding. get() creates the factory with its empty constructor, then
 * calls injectMembers() to set _applicationGraph, so that the factory can later inject the
 * handlers it builds.
 */
package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter
    extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    super("nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandlerFactory", "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // Without this step the returned factory's _applicationGraph would stay null, and the inject
    // call in createAuthenticationHandler would throw a NullPointerException.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
