/*
 * A ProgressBar that mirrors an Operation's progress. setOperation moves the progress and state
 * subscriptions to the new operation and requests a refresh. Each progress signal, and each state
 * change to done, sets an atomic flag and posts the update runnable to the UI thread only if the
 * flag was clear, so a burst of signals becomes a single UI update. The runnable clears the flag
 * and reads the operation's current progress.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A version of ProgressBar that retrieves it's information from an Operation.
 */
//TODO: Add test for this
public class OperationProgressBar extends ProgressBar {

	private Operation <OperationProgress> _operation;
	/**
	 * True while an update is posted but has not run yet.
	 */
	private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
	@Inject ThreadUtils _threadUtils;

	private final Runnable _updateProgressRunnable = new Runnable() {
		@Override
		public void run() {

			if (_needsProgressUpdate.getAndSet(false)) {
				// Reads the field once, so the null check and later calls use the same operation
				// even if setOperation replaces it meanwhile.
				final Operation <OperationProgress> operation = _operation;
				if ((operation == null) || (operation.isDone())) {
					setVisibility (View.INVISIBLE);
				} else {
					final OperationProgress downloadProgress = operation.getProgress();
					// A fraction scaled to a percentage: 0.425 gives 42.5, which rounds to 43.
					// Missing progress counts as 0.
					final int progress = (downloadProgress == null) ? 0 : (int) Math.round(downloadProgress.getProgressPercent() * 100.0);
					// Zero progress shows the bar as indeterminate; at 100 or more it is hidden.
					setIndeterminate(progress == 0);
					setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
					setProgress(progress);
				}
			}
		}
	};

	private final Signal.Handler <Operation <OperationProgress>> _progressChangeHandler = new Signal.Handler <Operation <OperationProgress>>() {
		@Override
		public void onDispatch(final Operation <OperationProgress> operation) {
			// Only the call that flips the flag from false posts, so repeated signals before the
			// runnable runs add nothing.
			if (!_needsProgressUpdate.getAndSet(true)) {
				_threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
			}
		}
	};
	private final Signal.Handler <Operation <OperationProgress>> _stateChangeHandler = new Signal.Handler <Operation <OperationProgress>>() {
		@Override
		public void onDispatch(final Operation <OperationProgress> operation) {
			// Other state changes are ignored; a finished operation hides the bar.
			if (operation.isDone()) {
				if (!_needsProgressUpdate.getAndSet(true)) {
					_threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
				}
			}
		}
	};

	public OperationProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public synchronized void setOperation(final Operation <OperationProgress> operation) {
		if (_operation != null) {
			_operation.getProgressSignal().remove(_progressChangeHandler);
			_operation.getStateChangeSignal().remove(_stateChangeHandler);
		}
		_operation = operation;
		if (_operation != null) {
			_operation.getProgressSignal().add(_progressChangeHandler);
			_operation.getStateChangeSignal().add(_stateChangeHandler);
		}

		// Forces a refresh so the bar reflects the new operation, or hides when it is null,
		// without waiting for a signal.
		_progressChangeHandler.onDispatch(_operation);
	}

}
