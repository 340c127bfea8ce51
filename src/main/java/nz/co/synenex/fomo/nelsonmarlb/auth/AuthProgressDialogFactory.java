package nz.co.synenex.fomo.nelsonmarlb.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for creating AuthProgressDialog instances.
 */
@Singleton
public class AuthProgressDialogFactory {

  /**
   * Constructor. Nothing to do.
   */
  @Inject
  public AuthProgressDialogFactory() {

  }

  /**
   * Factory method creating a new AuthProgressDialog instance.
   */
  public AuthProgressDialog createAuthProgressDialog() {
    // Every call returns a fresh dialog; the factory itself keeps no state, so being a singleton
    // shares nothing between dialogs.
    return new AuthProgressDialog();
  }

}
