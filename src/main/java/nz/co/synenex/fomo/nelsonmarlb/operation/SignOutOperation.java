/*
 * Signs the user out by calling logout on the injected authentication provider; its no-argument
 * constructor lets the object graph create it directly.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;

public class SignOutOperation extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	protected SignOutOperation() {
		super(true);
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.logout();
	}
}
