/*
 * Signs in by passing the username and password given at construction to the injected
 * authentication provider, with null as the third argument, and marks itself cancelable.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationProvider;

public class SignInOperation extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	private final String _username, _password;

	protected SignInOperation(String username, String password) {
		super(true);

		_username = username;
		_password = password;

		_isCancelable = true;
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, null);
	}
}
