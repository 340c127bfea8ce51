package nz.co.synenex.fomo.nelsonmarlb.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for generating AuthenticationHandler instances.
 */
@Singleton
public class AuthenticationHandlerFactory {

  /** Map to our application object graph (used to inject the handler being built). */
  @Inject ObjectGraph _applicationGraph;

  /** Default constructor. Nothing to do. */
  @Inject
  public AuthenticationHandlerFactory() {
  }

  /**
   * Factory method to build new, injected handler instances.
   *
   * @param authFragment the AuthenticationFragment with which the handler will operate.
   */
  public AuthenticationHandler createAuthenticationHandler(
      NativeAuthenticationFragment authFragment) {
    // Create the handler using the given fragment
    AuthenticationHandler handler = new AuthenticationHandler(authFragment);

    // Inject the handler's fields from the application graph.
    _applicationGraph.inject(handler);
    // The handler is returned fully injected but not attached; the caller must call
    // handleAuthentication or attach to receive model updates.
    return handler;
  }
}
