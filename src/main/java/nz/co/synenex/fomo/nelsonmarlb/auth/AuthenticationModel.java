package nz.co.synenex.fomo.nelsonmarlb.auth;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAt;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.operation.SignInOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.SignOutOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * AuthenticationModel encapsulates the logic that makes/attempts to make changes to the state of
 * authentication in the application. It integrates these changes with the rest of the application
 * and asynchronously runs different components of the operations as required, before finally
 * notifying any of its observers that processing has finished.
 *
 * The wrapped AuthenticationProvider does the actual authenticating; AuthenticationModel runs the
 * sign in and sign out operations and updates the application state when the provider changes.
 */
@SuppressWarnings("rawtypes")
@Singleton
public class AuthenticationModel implements OperationOwner {

  /** Injectables. */
  @Inject OperationFactory _operationFactory;
  /**
   * The executor, like the other field-injected values, is null during the constructor; only the
   * constructor parameters can be used there.
   */
  @Inject BackgroundExecutor _executor;
  @Inject PinManager _pinManager;
  @Inject DatabaseUtils _databaseUtils;
  @Inject SettingsService _settingsService;

  /** Delegate class to handle shared OperationOwner logic. */
  private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {

    /**
     * Updates the model when a change in operation occurs.
     *
     * @param oldOperation the normal Java value for the old operation.
     * @param newOperation the normal Java value for the new operation.
     */
    @Override
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
      // Notify all interested parties that we have changed from one operation to another.
      _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
          "currentStateChangingOperation", oldOperation, newOperation));
    }
  };

  /**
   * The signal handler responding to the authentication provider changing state; updates the
   * restricted content's auto update flags and passes the change on to our listeners.
   */
  private final Signal.Handler<PropertyChange<AuthenticationProvider>>
      _authenticationChangedHandler =
          new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
    // The new value is cast to Boolean and unboxed, so a null value for isAuthenticated would
    // throw here.
    @Override
    public void onDispatch(PropertyChange<AuthenticationProvider> change) {
      if (change.getPropertyName().equals("isAuthenticated")) {
        // In preview mode the auto update flags are left alone, but listeners are still notified
        // and the unpin and restart still happen on sign out.
        if (!_settingsService.isPreview()) {
          if ((Boolean) change.getNewValue()) {
            // If we are in publish mode and have transitioned from a non-authenticated state to
            // one of authentication then update our content's auto update status
            markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
          } else {
            // If we are in publish mode and have transitioned from an authenticated state to a
            // non-authenticated state then force our content to auto update
            markRestrictedContentToForceAutoUpdate();
          }
        }
        // If our authentication state has changed notify any interested that we have new data
        _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn",
            change.getOldValue(), change.getNewValue()));

        // If the authentication state has changed to false (logged out) unpin all collections that
        // are not entitled.
        if (!((Boolean) change.getNewValue())) {
          // Unpinning comes before the restart, so the new task starts with non-entitled
          // collections already unpinned.
          _pinManager.unpinNonEntitledCollections();

          // Restart at the top level content in a new, cleared task.
          Publication publication = (Publication) MainApplication.getPublication().getCurrent();
          // This assumes a current publication with top level content; a null on either would
          // throw inside the signal dispatch.
          CollectionElement element = publication.getTopLevelContent();
          // The element id is parsed as a decimal integer, so a non-numeric id throws
          // NumberFormatException.
          LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
              Integer.valueOf(element.getId()));
          Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
          intent.putExtra("load_at", loadAt);
          // NEW_TASK is required when starting from the application context. CLEAR_TASK discards
          // the existing back stack so no signed-in screens remain.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          MainApplication.getAppContext().startActivity(intent);
        }
      } else if (change.getPropertyName().equals("isAuthenticationEnabled")) {
        // Pass any changes in whether we should have authentication by transitively passing them
        // on, wrapped as a change to our model's hasAuthentication field
        _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
            "hasAuthentication", change.getOldValue(), change.getNewValue()));
      }
    }
  };

  /** The signal that gets published with a PropertyChange object when our state changes. */
  private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;

  /** The reference to the authentication provider which we wrap and add a 'level' of abstraction. */
  private final AuthenticationProvider _authenticationProvider;

  /**
   * Default constructor which pulls out from the dependency injection: a signal factory to create
   * our change signal and the authentication provider.
   */
  @Inject
  public AuthenticationModel(SignalFactory signalFactory,
      AuthenticationProvider authenticationProvider) {
    // The signal is created before the provider handler is registered, since a dispatch during
    // registration would otherwise find a null signal.
    _changedSignal = signalFactory.createSignal();
    _authenticationProvider = authenticationProvider;

    // Add a handler so that we get notified when the state of the authentication provider changes;
    // this allows us to do the appropriate clean up we want when a state change occurs.
    _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public Operation<?> getCurrentStateChangingOperation() {
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void registerOperation(Operation<?> operation) {
    _operationOwnerDelegate.registerOperation(operation);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void operationComplete(Operation<?> operation) {
    _operationOwnerDelegate.operationComplete(operation);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public boolean validateKey(ModificationKey key) {
    return _operationOwnerDelegate.validateKey(key);
  }

  /**
   * Getter for the change notifying signal.
   *
   * @return the change signal we publish with.
   */
  public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
    return _changedSignal;
  }

  /**
   * Method used to try to log the user in. This uses the AuthenticationProvider wrapped by this
   * model to try to sign a user in with the given credentials.
   *
   * @param username the string containing the user's name.
   * @param password the string containing the user's password (may be null).
   *
   * @return the SignInOperation which is responsible for making this possible and handling its own
   *         state as required; returns null if no operation was run.
   */
  public SignInOperation signIn(String username, String password) {
    // Before trying to create an operation to sign in, check to see if the system is busy; only
    // allow an operation to be started if it isn't busy.
    if (getCurrentStateChangingOperation() == null) {
      // Create a new sign in operation
      SignInOperation operation = _operationFactory.createSignIn(this, username, password);
      // The busy check above and the start below are not atomic, so two callers can both pass the
      // check. One of them then surfaces here as a double start.
      try {
        // Try to start the operation, if we fail then return that we did nothing
        operation.start(_executor);
        // The operation is returned as soon as it starts, not when it finishes. Callers listen on
        // its work done signal for the result.
        return operation;
      } catch (Operation.DoubleStartException e) {
        // The operation failed to start; log and indicate to the caller that we can't return an
        // operation for them to use.
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }
    // A null result means either the model was busy or the start failed; the caller cannot tell
    // which.
    return null;
  }

  /**
   * Method used to log the user out. This uses the AuthenticationProvider wrapped by this model to
   * log a user out.
   *
   * @return the SignOutOperation which is responsible for making this possible and handles its own
   *         state as required; returns null if no operation was run.
   */
  public SignOutOperation signOut() {
    // Before trying to create an operation to sign out, check to see if the system is busy; only
    // allow an operation to be started if it isn't busy.
    if (getCurrentStateChangingOperation() == null) {
      // Create a new sign out operation
      SignOutOperation operation = _operationFactory.createSignOut(this);
      try {
        // Try to start the operation, if we fail then return that we did nothing
        operation.start(_executor);
        return operation;
      } catch (Operation.DoubleStartException e) {
        // The operation failed to start; log and indicate to the caller that we can't return an
        // operation for them to use.
        DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
      }
    }
    // A null result here has the same two causes as in signIn: a busy model or a failed start.
    return null;
  }

  /**
   * Getter for whether the user is signed in. This is a wrapper around the AuthenticationProvider's
   * determination of isAuthenticated.
   *
   * @return boolean indicating if we are logged in (true) or not (false).
   */
  public boolean isSignedIn() {
    return _authenticationProvider.isAuthenticated();
  }

  /**
   * Getter for whether the authentication provider is using web view for authentication. This is a
   * wrapper around the AuthenticationProvider's determination of isAuthenticationUsingWebView.
   *
   * @return boolean indicating if the authentication provider is using web view.
   */
  public boolean isAuthenticationUsingWebView() {
    return _authenticationProvider.isAuthenticationUsingWebView();
  }

  /**
   * Getter for whether the user has the ability to log in. This is a wrapper around the
   * AuthenticationProvider's determination of isAuthenticationEnabled.
   *
   * @return boolean indicating if we are able to be logged in or not.
   */
  public boolean hasAuthentication() {
    return _authenticationProvider.isAuthenticationEnabled();
  }

  /**
   * Method that loops through every collection reference with a hash and marks it to be force
   * auto updated, persisting the change in the background.
   */
  public void markRestrictedContentToForceAutoUpdate() {
    // The raw list is iterated with a generic element type, which is an unchecked conversion; any
    // other element type would fail only on use.
    List<UnversionedReference> refList =
        _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
    for (UnversionedReference<FilteredCollection> ref : refList) {
      // Mark the reference's FilteredCollection as needing auto update
      ref.setForceAutoUpdate(true);
      // The persist happens in the background, so the flags may not be stored yet when this method
      // returns.
      ref.backgroundPersist();
    }
  }

  /**
   * Method that loops through every collection reference with a hash and marks it to try an auto
   * visibility update and an auto update, persisting the change in the background.
   */
  public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
    List<UnversionedReference> collectionRefList =
        _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
    for (UnversionedReference<FilteredCollection> collectionRef : collectionRefList) {
      collectionRef.setTryAutoVisibilityUpdate(true);
      collectionRef.setTryAutoUpdate(true);
      collectionRef.backgroundPersist();
    }
  }
}
