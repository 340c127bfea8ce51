package nz.co.synenex.fomo.nelsonmarlb.collectionview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionViewUtils;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAt;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ViewControllerFactory;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.pinning.PinManager;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.view.CollectionView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * One level of the collection stack in a CollectionActivity: the elements of one collection, one
 * of them in focus. The LoadAt argument ("load_at") says what to show; without one the activity's
 * intent decides. The fragment's lifecycle is published through signals its controllers listen to.
 */
public class CollectionFragment extends Fragment {

    @Inject ViewControllerFactory _controllerFactory;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject PinManager _pinManager;

    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionView _collectionView = null;
    private CollectionViewController _controller = null;
    private String _transitionName = null;

    public CollectionFragment() {
        // Injected here, so a fragment the framework recreates has its services too.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _startedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.FRAGMENT, "CollectionFragment(%x).onCreateView", hashCode());
        final CollectionActivity activity = (CollectionActivity) getActivity();

        if (_controller == null) {
            LoadAt loadAt = null;
            if (getArguments() != null) {
                loadAt = (LoadAt) getArguments().getSerializable("load_at");
            }
            if (loadAt == null) {
                loadAt = _collectionViewUtils.getLoadAtFromIntent(activity.getIntent());
            }

            _collectionView = _viewFactory.createCollectionFragmentLayout(activity);
            applyTransitionName();
            _controller = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(), this,
                    _collectionView, loadAt);
            if (savedInstanceState != null) {
                _controller.onRestoreInstanceState(savedInstanceState);
            }
        } else if (_collectionView.getParent() instanceof ViewGroup) {
            // A fragment coming back from the back stack reuses its view.
            ((ViewGroup) _collectionView.getParent()).removeView(_collectionView);
        }
        return _collectionView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_controller != null) {
            _controller.setFragmentAdded(true);
        }
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_controller != null) {
            _controller.onResume();
        }
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_controller != null) {
            _controller.setFragmentAdded(false);
        }
        _stoppedSignal.dispatch(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_controller != null) {
            _controller.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        DpsLog.d(DpsLogCategory.FRAGMENT, "CollectionFragment(%x).onDestroy", hashCode());
        super.onDestroy();
        if (_controller != null) {
            _controller.onDestroy();
            _controller = null;
        }
        _destroyedSignal.dispatch(null);
    }

    /**
     * Null until the controller has resolved what this fragment shows.
     */
    public CollectionContext getCollectionContext() {
        return _controller != null ? _controller.getCollectionContext() : null;
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /**
     * The full-size view that a card grows into when this fragment opens from it.
     */
    public View getTransitionView() {
        return _collectionView != null ? _collectionView.getTransitionView() : null;
    }

    /**
     * Hides the view on the next message: when the card's move transition ends, it shows the view
     * again after its end listeners have run.
     */
    public void hideTransitionView() {
        final View transitionView = getTransitionView();
        if (transitionView != null) {
            transitionView.post(new Runnable() {
                @Override
                public void run() {
                    transitionView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Names the transition view after the card view this fragment opens from.
     */
    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
        applyTransitionName();
    }

    private void applyTransitionName() {
        View transitionView = getTransitionView();
        if (transitionView != null) {
            if (_transitionName != null) {
                transitionView.setTransitionName(_transitionName);
                transitionView.setVisibility(View.VISIBLE);
            } else {
                transitionView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
