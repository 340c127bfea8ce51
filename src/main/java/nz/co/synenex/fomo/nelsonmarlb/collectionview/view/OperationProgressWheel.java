/*
 * A ProgressWheel fed by an Operation through an OperationProgressHandler subclass. The handler is
 * given the current operation, a progress setter, the determinate check and a way to post to the
 * UI thread. setOperation moves the signal subscriptions and asks the handler for an update. The
 * first value after a new operation is applied with setImmediateProgress, later ones with
 * setProgress. A state change to done also requests an update, and setCustomStyle applies chrome
 * colours and opacity.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeView;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgressHandler;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * A version of ProgressWheel that retrieves it's information from an Operation.
 */
public class OperationProgressWheel extends ProgressWheel implements ChromeView {

	/**
	 * Set by setOperation and cleared by the first setProgress call, so only that first value uses
	 * setImmediateProgress.
	 */
	private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);
	@Inject ThreadUtils _threadUtils;

	private Operation <OperationProgress> _operation;

	private final OperationProgressHandler _progressChangeHandler = new OperationProgressHandler() {

		@Override
		protected Operation <OperationProgress> getOperation() {
			return _operation;
		}

		@Override
		protected void setProgress(final float value) {
			if (_needsImmediateProgressUpdate.getAndSet(false)) {
				OperationProgressWheel.this.setImmediateProgress(value);
			} else {
				OperationProgressWheel.this.setProgress(value);
			}
		}

		@Override
		protected boolean isDeterminate() {
			return OperationProgressWheel.this.isDeterminate();
		}

		@Override
		protected void postRunnable(final Runnable runnable) {
			// Posts with zero delay onto the UI thread.
			_threadUtils.postOnUiThread(runnable, 0, false);
		}
	};

	private final Signal.Handler <Operation <OperationProgress>> _stateChangeHandler = new Signal.Handler <Operation <OperationProgress>>() {
		@Override
		public void onDispatch(final Operation <OperationProgress> operation) {
			// Only completion triggers an update from a state change.
			if (operation.isDone()) {
				_progressChangeHandler.setNeedsProgressUpdate();
			}
		}
	};

	public OperationProgressWheel(final Context context, final AttributeSet attrs) {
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
			// Set before the update request so the handler's next setProgress applies the value
			// immediately. A null operation requests no update at all.
			_needsImmediateProgressUpdate.set(true);
			_progressChangeHandler.setNeedsProgressUpdate();
		}
	}

	@Override
	public void setCustomStyle(final ChromeStyleDescriptor ccsd, @SuppressWarnings("unused") final FontUtils fontUtils) {
		if (ccsd != null) {
			// Each style field is optional; a null leaves the wheel's current value in place.
			if (ccsd.primaryColor != null) {super.setBarColor(ccsd.primaryColor);}
			if (ccsd.secondaryColor != null) {super.setRimColor(ccsd.secondaryColor);}
			if (ccsd.primaryOpacity != null) {super.setAlpha(ccsd.primaryOpacity);}
		}
	}
}
