/*
 * Keeps a collection's pin button in step with that collection's pinning. setCollection moves the
 * change handler from the old collection to the new one. updateState asks PinManager for the pin
 * operation, hooks the operation's removed signal, then sets the icon and content description from
 * the computed state. Both signal handlers only post updateState to the UI thread, so the view is
 * changed on that thread alone. postConstruct must run before a tap on a set collection, since
 * onClick uses the manager and events it stores, while updateState tolerates their absence.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.CollectionEvents;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.pinning.PinCollectionOperationList;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * The pin button of a collection. Its icon follows the collection's pin progress and the end of
 * its pin operation; a tap on an unpinned collection pins it, and on any other shows the pin
 * dialog.
 */
public class PinView extends ImageButton implements View.OnClickListener
{
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    /**
     * Last state computed by updateState; onClick reads it to choose between starting a pin and
     * opening the pin dialog.
     */
    private PinProgressState _pinProgressState = PinProgressState.NONE;

    /**
     * One shared runnable, so both handlers post the same refresh.
     */
    private final Runnable _updateStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateState();
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes)
        {
            // A batch may hold many changes; the first pinState change triggers one refresh for
            // the whole batch, and changes to other properties trigger none.
            for (PropertyChange<Collection> change : changes)
            {
                if ("pinState".equals(change.getPropertyName()))
                {
                    _threadUtils.runOnUiThread(_updateStateRunnable);
                    return;
                }
            }
        }
    };

    /**
     * Added to the pin operation's removed signal in updateState, so the icon is recomputed once
     * the manager drops the operation.
     */
    private final Signal.Handler<Operation<OperationProgress>> _pinEndedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            _threadUtils.runOnUiThread(_updateStateRunnable);
        }
    };

    public PinView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents, ChromeStyleDescriptor ccsd)
    {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        // Without a style or primary color the icon keeps its own colors.
        if (ccsd != null && ccsd.primaryColor != null)
        {
            setColorFilter(ccsd.primaryColor);
        }
        setOnClickListener(this);
        updateState();
    }

    public void setCollection(CollectionElement collectionElement, FilteredCollection collection)
    {
        // Unhooks the old collection first, so its changes stop redrawing this button once it
        // shows another collection.
        if (_collection != null)
        {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collectionElement = collectionElement;
        _collection = collection;
        if (_collection != null)
        {
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
        updateState();
    }

    @Override
    public void onClick(View view)
    {
        if (_collection == null)
        {
            return;
        }
        if (_pinProgressState == PinProgressState.NONE)
        {
            _collectionEvents.trackDownloadStart(_collection);
            _pinManager.pinCollection(_collectionElement, _collection, false);
            // Refreshes at once instead of waiting for a pinState change, so the icon reflects
            // whatever operation pinCollection left in the manager.
            updateState();
        }
        else if (getContext() instanceof Activity)
        {
            PinCollectionDialogFragment.showDialog((Activity) getContext(), _collectionElement, _collection);
        }
    }

    private void updateState()
    {
        // Null before postConstruct or setCollection has supplied a manager and a collection; the
        // icon then shows NONE.
        final PinCollectionOperationList operation = _pinManager == null || _collection == null ? null : _pinManager.getPinOperation(_collection);
        if (operation != null)
        {
            // Runs on every update while the operation exists, so the end of the operation always
            // leads back here.
            operation.getRemovedSignal().add(_pinEndedHandler);
        }
        _pinProgressState = getPinProgressState(_collection);
        switch (_pinProgressState)
        {
            case DOWNLOAD_COMPLETE:
                setImageResource(android.R.drawable.stat_sys_download_done);
                setContentDescription(getResources().getString(R.string.pin_state_complete));
                break;
            case DOWNLOAD_ACTIVE:
                setImageResource(android.R.drawable.stat_sys_download);
                setContentDescription(getResources().getString(R.string.downloading));
                break;
            case DOWNLOAD_PAUSED:
                setImageResource(android.R.drawable.ic_media_pause);
                setContentDescription(getResources().getString(R.string.download_paused));
                break;
            default:
                setImageResource(android.R.drawable.ic_menu_save);
                setContentDescription(getResources().getString(R.string.pin_state_none));
                break;
        }
    }

    private PinProgressState getPinProgressState(FilteredCollection collection)
    {
        // A collection not yet marked pinned may still have a pin underway, as right after a tap.
        // An operation that is not done shows as active; no operation, or a finished one, shows as
        // NONE.
        if (collection == null || collection.isPinStateSet(FilteredCollection.PinState.NONE))
        {
            return _pinManager != null && collection != null && isPinRunning(_pinManager.getPinOperation(collection))
                    ? PinProgressState.DOWNLOAD_ACTIVE : PinProgressState.NONE;
        }
        if (collection.isPinStateSet(FilteredCollection.PinState.PINNED))
        {
            return PinProgressState.DOWNLOAD_COMPLETE;
        }
        // Reached when the pin state is neither NONE nor PINNED. A paused operation shows paused,
        // and so does a missing or finished one (for example, an operation that ended before the
        // collection became PINNED). Only a running operation shows active.
        final PinCollectionOperationList operation = _pinManager == null ? null : _pinManager.getPinOperation(collection);
        if (operation != null && operation.getState() == OperationState.PAUSED)
        {
            return PinProgressState.DOWNLOAD_PAUSED;
        }
        return isPinRunning(operation) ? PinProgressState.DOWNLOAD_ACTIVE : PinProgressState.DOWNLOAD_PAUSED;
    }

    private static boolean isPinRunning(PinCollectionOperationList operation)
    {
        return operation != null && !operation.isDone();
    }
}
