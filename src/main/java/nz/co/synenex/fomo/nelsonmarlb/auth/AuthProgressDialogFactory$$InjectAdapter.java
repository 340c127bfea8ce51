/*
 * Lets the dependency graph supply an AuthProgressDialogFactory: get() builds one with its
 * no-argument constructor, and there are no fields to inject.
 */
package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter
    extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the class's @Singleton annotation.
    super("nz.co.synenex.fomo.nelsonmarlb.auth.AuthProgressDialogFactory", "members/nz.co.synenex.fomo.nelsonmarlb.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }
}
