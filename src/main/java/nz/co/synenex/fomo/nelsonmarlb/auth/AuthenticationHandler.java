package nz.co.synenex.fomo.nelsonmarlb.auth;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerException;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.SignInOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Class representing the business logic for handling authentication in an authentication UI view.
 *
 * It acts a center of coordination between the model (AuthenticationModel), the view
 * (AuthenticationFragment) and a progress view (AuthProgressDialog).
 *
 * Instances should be created through the AuthenticationHandlerFactory, which injects them; the
 * constructor is protected.
 */
public class AuthenticationHandler {

  /** Injectables. */
  @Inject AuthenticationModel _authenticationModel;
  /**
   * Both injected fields stay null until the factory injects the graph into the handler; the
   * constructor must not touch them.
   */
  @Inject ThreadUtils _threadUtils;

  /** The AuthenticationFragment associated with this handler. */
  private final NativeAuthenticationFragment _authFragment;

  /**
   * The signal handler that responds to change events from the AuthenticationModel, so that the
   * logic can respond to the sign in operations as they occur.
   */
  private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler =
      new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
          for (PropertyChange<AuthenticationModel> change : data) {
            // Only a change of the current operation matters here; other property changes from the
            // model are ignored.
            if (change.getPropertyName().equals("currentStateChangingOperation")) {
              // If the new current operation is a sign in, listen once for its completion
              Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
              // Sign out and other operations also pass through this property, and only a sign in
              // gets the completion handler.
              if (currentOp instanceof SignInOperation) {
                ((SignInOperation)currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
              }
            }
          }
        }
      };

  /**
   * The signal handler responding to the sign in operation reaching completion of its execution
   * phase.
   */
  private final Signal.Handler<Operation<Void>> _signInDoneHandler =
      new Signal.Handler<Operation<Void>>() {
        // This runs on whatever thread dispatches the work done signal, which need not be the UI
        // thread.
        @Override
        public void onDispatch(Operation<Void> operation) {
          // Save the throwable in case we need to examine it outside of the background thread
          final Throwable throwable = operation.getThrowable();
          // Get back on the UI thread
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Throw the fully processed thread result onto the UI thread
              respondToAuthentication(throwable);
            }
          });
        }
      };

  /**
   * Protected constructor.
   *
   * @param authFragment the fragment with which this handler is to be associated.
   */
  protected AuthenticationHandler(NativeAuthenticationFragment authFragment) {
    // The log comes before the null check, so a rejected construction still shows up in the log.
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

    // Failing here keeps every later use of the fragment free of null checks, because the field is
    // final and set only once.
    if (authFragment == null) {
      throw new IllegalArgumentException(
          "AuthenticationHandler must be created with a non-null AuthenticationFragment");
    }
    // Save the fragment.
    _authFragment = authFragment;
  }

  /**
   * The method triggered when the log in button is pressed. Attaches itself to the
   * AuthenticationModel (in order to be notified when the model has finished its processing) and
   * launches the sign in operation on the model.
   */
  public void handleAuthentication() {

    // Remove any error displayed in the fragment from a previous authentication failure
    _authFragment.clearError();

    // First check that the data the user has input is valid.
    if (_authFragment.isReadyToStartAuthentication()) {

      // The dialog is shown before the model is asked to sign in, so a quick completion still
      // finds a dialog to dismiss.
      _authFragment.showProgressDialog();
      // Attach here so that we ensure that the authenticationModel's state is valid so we can
      // check its current operation
      attach();

      // Ask the model to sign in; the change handler attached above also listens for any sign in
      // operation the model starts.
      SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(),
          _authFragment.getPassword());

      // If we started that operation, attach another listener to it too as well. The handler may
      // therefore be called twice.
      if (op != null) {
        // With add here and addOnce from the change handler, respondToAuthentication can run twice
        // for one sign in. The second run dismisses again, shows the error again and detaches
        // again. If the model is busy, op is null, and no completion handler is attached through
        // this path.
        op.getWorkDoneSignal().add(_signInDoneHandler);
      }
    }
  }

  /**
   * Attaches this class to the authentication model so that it can listen to model updates.
   */
  public void attach() {
    // Calling attach more than once may register the same handler again, depending on the signal's
    // duplicate handling.
    _authenticationModel.getChangedSignal().add(_changeHandler);
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
  }

  /**
   * Detaches this class from the authentication model, rendering it unable to listen to model
   * updates.
   *
   * Note: this will stop updates from having any effect on the given AuthenticationFragment,
   * however the operation that may be running will continue to be worked on and this handler will
   * not be notified when it completes.
   */
  public void detach() {
    // The handler is removed from the model first so that no new sign in operation can attach the
    // completion handler after this point.
    DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
    _authenticationModel.getChangedSignal().remove(_changeHandler);

    // Only the model's current operation is unhooked. If the operation has already finished and
    // been cleared, any handler still on it stays attached.
    Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
    if (oldOp instanceof SignInOperation) {
      ((SignInOperation)oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
    }
  }

  /**
   * Process any notification of sign in completion from the authentication model.
   *
   * @param throwable possibly null object in the case of an exception occurring during sign in.
   */
  public void respondToAuthentication(Throwable throwable) {
    // The AuthenticationModel is done with the async sign in; dismiss the progress view
    _authFragment.dismissProgressDialog();

    // Now update our UI based on whether we succeeded or failed
    if (_authenticationModel.isSignedIn()) {
      // Authentication succeeded so exit the auth screen
      _authFragment.dismissAllowingStateLoss();
    } else {
      // We failed; sad times.
      if (throwable instanceof ViewerException && (((ViewerException)throwable).temporary)) {
        // A temporary failure is only signalled by a ViewerException with its temporary flag set.
        // A null or any other throwable falls through to the non-temporary message.
        _authFragment.showTransientError(
            MainApplication.getResourceString(R.string.authenticationFailedTemporary));
      } else {
        _authFragment.showTransientError(
            MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
      }
    }
    // Finally, detach now that we're done with the AuthenticationModel.
    detach();
  }

}
