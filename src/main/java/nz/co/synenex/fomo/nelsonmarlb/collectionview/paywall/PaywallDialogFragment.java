/*
 * Shows a paywall for one collection as a translucent dialog with no title bar and closes it when
 * the user signs in or an entitlement changes for one of the collection's products. showDialog
 * stores only the collection id in the arguments. The fragment is injected on attach, and
 * onCreateDialog then loads the collection, builds the paywall view and subscribes two handlers to
 * the authentication and entitlement signals. onDestroyView removes both handlers, so the
 * subscriptions last only as long as the dialog view. One tag, PaywallDialog, lets showDialog
 * avoid stacking a second dialog and lets dismissDialog find the open one.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

public class PaywallDialogFragment extends DialogFragment {

    /**
     * These four fields are set from the application graph in onAttach, so they stay null until
     * then and must not be used earlier.
     */
    @Inject
    ViewFactory        _viewFactory        = null;

    @Inject
    AuthenticationModel _authenticationModel = null;

    @Inject
    EntitlementService  _entitlementService = null;

    @Inject
    DatabaseUtils       _databaseUtils = null;

    private Collection                      _collection                 = null;
    private PaywallView                     _paywallView                = null;
    /**
     * Dismisses when a batch of changes includes isSignedIn and the model now reports signed in;
     * signing out leaves the dialog open.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler  = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {

        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {

            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    if (_authenticationModel.isSignedIn()) {
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    };
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {

        @Override
        public void onDispatch(List<String> data) {

            // Dismisses only when a changed id is one of this collection's products: changes [a,
            // b] against products [b, c] share b and close the dialog, while [a] alone does not.
            if (_collection != null && Collections.disjoint(data, _collection.getProductIds()) == false) {

                // allow state loss so the dialog is dismissed even after the state has been saved
                dismissAllowingStateLoss();
            }
        }
    };

    public static void showDialog(Activity activity, Collection collection) {

        FragmentManager fm;
        if (activity == null) {
            fm = null;
        } else {
            fm = activity.getFragmentManager();
        }

        if (fm != null) {

            // A dialog already showing under the tag is kept, so repeated calls do not stack
            // paywalls.
            Fragment fragment = fm.findFragmentByTag("PaywallDialog");

            if (fragment == null) {
                PaywallDialogFragment dialogFragment = new PaywallDialogFragment();
                Bundle bundle = new Bundle();
                // Only the id is stored in the arguments, so the fragment reloads the collection
                // in onCreateDialog, including when the system recreates it.
                bundle.putString("collectionId", collection.getId());
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "PaywallDialog");
                // Commits the show transaction now, so an immediate second call finds the fragment
                // by its tag.
                fm.executePendingTransactions();
            }
        }
    }

    public static void dismissDialog(Activity activity) {
        FragmentManager fm;
        if (activity == null) {
            fm = null;
        } else {
            fm = activity.getFragmentManager();
        }

        if (fm != null) {

            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("PaywallDialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Injection here runs before onCreateDialog reads the injected fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments or an id there is no collection to show, so both cases throw.
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }
        String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }
        _collection = _databaseUtils.getCollection(collectionId);

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // The handlers are added only after _collection is set, since the entitlement handler
        // reads it.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Applies the current sign-in state once at creation, since the subscribed handler only
        // sees later changes.
        _paywallView.updateAuthenticationState();

        dialog.setContentView(_paywallView);
        // Pan mode shifts the window to keep a focused input visible instead of resizing the
        // paywall.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Tapping outside the paywall cancels the dialog.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the subscriptions made in onCreateDialog; without removal the signals would keep
        // calling into a fragment whose view is gone.
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

}
