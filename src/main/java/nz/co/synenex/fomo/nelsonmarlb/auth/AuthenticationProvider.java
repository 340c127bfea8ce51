package nz.co.synenex.fomo.nelsonmarlb.auth;

import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

/**
 * AuthenticationProvider. This provides an abstraction layer for different authentication
 * providers that might be in play for a publication.
 */
public interface AuthenticationProvider {

  /**
   * Method used to get the Signal for the change.
   *
   * @return Signal dispatching a PropertyChange whenever a property of this provider changes.
   */
  Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

  /**
   * Method used to try to authenticate.
   *
   * @param user the string containing the presented user name.
   * @param password the string containing the user's password.
   * @param authType the string indicating AuthType value associated to users' authentication.
   * @return boolean indicating whether the authentication succeeded.
   *
   * @throws Exception if the authentication attempt fails.
   */
  boolean authenticate(final String user, final String password, final String authType)
      throws Exception;

  /**
   * Method to get the status of being authenticated.
   *
   * @return boolean indicating if the calling code is now authenticated (true), or not
   *         authenticated (false).
   */
  boolean isAuthenticated();

  /**
   * Method used to verify that this authentication provider is actually providing an authentication
   * model.
   *
   * @return boolean where true means being used for authentication.
   */
  boolean isAuthenticationEnabled();

  /**
   * Method to logout.
   */
  void logout();

  /**
   * Method to determine if the authentication is using web view.
   *
   * @return boolean where true means web view is used for authentication.
   */
  boolean isAuthenticationUsingWebView();

}
