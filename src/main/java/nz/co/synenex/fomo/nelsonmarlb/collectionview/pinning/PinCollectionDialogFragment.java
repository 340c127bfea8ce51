/*
 * Asks the user to confirm a change to a collection's pinned state, then carries out the choice
 * through PinManager. showDialog puts only the collection element's integer id and the
 * collection's string id into the fragment arguments. onCreateDialog loads both objects again from
 * those ids, picks the message and action from the collection's pin state or its current pin
 * operation, and wires the buttons. The flag b chosen there decides whether the positive button
 * re-pins or unpins, and whether the negative button unpins or only closes. Unpinning is handed to
 * the BackgroundExecutor, while re-pinning is called directly from the click.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import java.sql.SQLException;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Show a dialog for a user to confirm or cancel a collection pin
 */

public class PinCollectionDialogFragment extends DialogFragment
{
    /**
     * Set by the constructor's graph injection, then read by onCreateDialog and by the button
     * listeners.
     */
    @Inject PinManager _pinManager;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;
    /**
     * Both are loaded in onCreateDialog and read later by the click listeners, so the listeners
     * act on the objects as they were when the dialog was built.
     */
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    public PinCollectionDialogFragment()
    {
        // Injecting in the constructor sets the fields both when showDialog builds the fragment
        // and when the framework re-creates it through this public no-argument constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public static void showDialog(Activity activity, CollectionElement collectionElement, FilteredCollection collection)
    {
        // A null activity is treated like a missing fragment manager, so the call quietly does
        // nothing.
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();

        // If the activity or the collection details page no longer has focus,
        // we will lose the activity fragment manager. If so, don't bother
        // launching the dialog
        if (fm == null || fm.findFragmentByTag("PinCollectionDialog") != null)
            return;

        // Together, the tag check above and executePendingTransactions below keep at most one
        // dialog with this tag on screen.
        PinCollectionDialogFragment pinCollectionFragment = new PinCollectionDialogFragment();
        // Only ids go into the arguments, and fragment arguments are kept when the fragment is
        // re-created. The objects themselves are looked up again in onCreateDialog.
        Bundle bundle = new Bundle();
        bundle.putInt("collectionElementId", collectionElement.getId());
        bundle.putString("collectionId", collection.getId());
        pinCollectionFragment.setArguments(bundle);
        pinCollectionFragment.show(fm, "PinCollectionDialog");

        // We don't find the fragment we just created because the fragment
        // transaction has not been committed yet.
        // In order to circumvent this, we call executePendingTransactions()
        // to force the pending transaction to commence, making the
        // findFragmentByTag work.
        // Not doing this would result in clicking on the pin button multiple times,
        // causing multiple dialogs to pop up.
        fm.executePendingTransactions();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The arguments from showDialog are required, so a fragment shown without them fails here
        // rather than further on.
        Bundle bundle = getArguments();
        if (bundle == null)
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");

        // -1 marks a missing key: a bundle built without "collectionElementId" gives -1, and the
        // next check throws.
        Integer collectionElementId = bundle.getInt("collectionElementId", -1);
        if (collectionElementId == -1)
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        // Holding CollectionElement.DATABASE_LOCK keeps this lookup from running at the same time
        // as any other code that locks the same object.
        synchronized (CollectionElement.DATABASE_LOCK)
        {
            try
            {
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            }
            catch (SQLException e)
            {

            }
        }
        String collectionId = bundle.getString("collectionId");
        if(collectionId == null)
            throw new IllegalStateException("Bundle should contain a Collection Id");
        // This collection drives every pin-state decision below and is the one the buttons later
        // pin or unpin.
        _collection = _databaseUtils.getFilteredCollection(collectionId);

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

        String message;
        int positiveBtnCaptionResourceId;
        int negativeBtnCaptionResourceId;
        // When true, the positive button re-pins and the negative button unpins. When false, the
        // positive button unpins and the negative button only closes the dialog.
        final Boolean b;
        // The checks run in order: PINNED, then PINNED_WITH_ERROR, then the live pin operation. If
        // both flag checks would pass, the PINNED branch wins.
        if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
        {
            b = false;
            // If user wants to unpin a "PINNED" collection
            message = String.format(getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else if(_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
        {
            b = true;
            message = getResources().getString(R.string.repin_failed_collection_content_not_found);
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else
        {
            // With neither flag set, the choice falls to the collection's pin operation, if
            // PinManager has one.
            PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
            if(operation != null)
            {
                if(OperationState.FAILED == operation.getState())
                {
                    b = true;

                    Throwable operationThrowable = operation.getThrowable();
                    // Only a DistributionException whose code is NETWORK_UNAVAILABLE gets the
                    // no-internet text. Any other throwable, including null, falls back to the
                    // content-not-found text.
                    if (operationThrowable instanceof DistributionException
                            && ((DistributionException) operationThrowable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                        message = getResources().getString(R.string.repin_failed_collection_no_internet);
                    else
                        message = getResources().getString(R.string.repin_failed_collection_content_not_found);
                    // The error code is logged only for a DistributionException; for any other
                    // throwable the third argument is null.
                    DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s",
                            message, operationThrowable,
                            operationThrowable instanceof DistributionException ? ((DistributionException)operationThrowable).getErrorCode() : null);
                    positiveBtnCaptionResourceId = R.string.yes;
                    negativeBtnCaptionResourceId = R.string.no;
                }
                else
                {
                    // Any state other than FAILED offers to stop the pin by unpinning.
                    b = false;
                    message = getResources().getString(R.string.unpin_inprogress_collection);
                    positiveBtnCaptionResourceId = R.string.yes;
                    negativeBtnCaptionResourceId = R.string.no;
                }
            }
            else
            {
                // Without an operation, the same unpin prompt is shown.
                b = false;
                message = getResources().getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }
        // fromHtml lets the string resources carry simple markup.
        adBuilder.setMessage(Html.fromHtml(message));
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Re-pinning passes false as the third argument and runs on the thread that
                // delivers the click. Unpinning passes true and is queued on the executor.
                if(b)
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                else
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _pinManager.unpinAllCollectionVersions(_collection, true);
                        }
                    });
                dialog.dismiss();
            }
        });
        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Declining a re-pin unpins all versions of the collection in the background,
                // passing false where the positive button passes true. When b is false, this
                // button only closes the dialog.
                if(b)
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _pinManager.unpinAllCollectionVersions(_collection, false);
                        }
                    });
                dialog.dismiss();
            }
        });
        AlertDialog ad = adBuilder.create();
        // show() runs before findViewById so that the dialog's views, including the message
        // TextView, have been built when the text is centred.
        ad.show();
        TextView textView = (TextView) ad.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        return ad;
    }
}
