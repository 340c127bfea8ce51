/*
 * An ImageView button whose click tells the injected MemoryManager that lifecycle windows are
 * invalidated, then forwards the click to each listener added with addOnClickListener, in the
 * order added. Input comes through the app's gesture system: its OnGestureListener turns a single
 * tap up into performClick, which runs that internal click handler. While custom gestures are
 * enabled, which is the default, onTouchEvent returns false, so ordinary touch events do not click
 * it. Disabling them restores ImageView's own touch handling.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;

public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

	@Inject MemoryManager _memoryManager;

	private boolean _customGesturesEnabled = true;
	/**
	 * Extra listeners are kept here because the view's single OnClickListener slot is taken by the
	 * constructor's handler.
	 */
	final private List <OnClickListener> _clickListeners = new ArrayList <OnClickListener>();

	final private OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		@Override
		public boolean onDown(final MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return InvalidateLifecycleButton.this.performClick();
		}
	};

	public InvalidateLifecycleButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Injection has to finish before any click, because onClick reads _memoryManager.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Calling setOnClickListener elsewhere would replace this handler and drop both the
		// MemoryManager call and the forwarding; use addOnClickListener instead.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				_memoryManager.onLifecycleWindowsInvalidated();
				for (final OnClickListener listener : _clickListeners) {
					listener.onClick(v);
				}
			}
		});
	}

	public void addOnClickListener(final OnClickListener clickListener) {
		_clickListeners.add(clickListener);
	}

	@SuppressWarnings("unused")
	public void setCustomGesturesEnabled(final boolean customGesturesEnabled) {
		_customGesturesEnabled = customGesturesEnabled;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Returning false while custom gestures are on leaves clicks to the gesture listener's
		// performClick path.
		return _customGesturesEnabled ? false : super.onTouchEvent(event);
	}
}
