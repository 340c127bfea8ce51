/*
 * Stores a clamped target progress through either setter. Once any target above zero is set, the
 * wheel switches to determinate mode and never switches back. Each onDraw advances the bar or the
 * spin by the time since the previous frame, then requests another frame while something moves and
 * the view is visible. A _lastFrameTime of 0 means there was no previous frame, so that frame
 * moves nothing. onSizeChanged computes the drawing square that every arc uses.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a rim with a bar drawn over it. Until a progress above zero is set
 * the bar is a short arc spinning round the rim; after that the bar grows clockwise from the top to
 * the progress, moving smoothly towards each new value unless set immediately.
 */
public class ProgressWheel extends View {

    /**
     * Told as the drawn progress moves and when the wheel first draws a determinate bar.
     */
    public interface ProgressCallback {
        void onProgressUpdate(float progressPercentage);

        void onStartedDrawingDeterminateProgress();
    }

    /**
     * One full turn takes 360 / 270, about 1.33 seconds.
     */
    private static final float SPIN_DEGREES_PER_SECOND = 270f;
    private static final float SPIN_ARC_DEGREES = 90f;
    /**
     * In progress units per second: the bar takes about 0.67 seconds to go from empty to full.
     */
    private static final float PROGRESS_PER_SECOND = 1.5f;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private boolean _isDeterminate = false;
    /**
     * Makes onStartedDrawingDeterminateProgress fire only once for the life of the view.
     */
    private boolean _hasDrawnDeterminate = false;
    private float _progress = 0f;
    private float _targetProgress = 0f;
    private float _spinAngle = 0f;
    private long _lastFrameTime = 0;
    private ProgressCallback _callback = null;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp: at density 2 this is 6 px. The rim uses the same width.
        float barWidth = 3 * context.getResources().getDisplayMetrics().density;
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(barWidth);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _barPaint.setColor(Color.WHITE);
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(barWidth);
        _rimPaint.setColor(0x44FFFFFF);
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        _rimPaint.setColor(color);
        invalidate();
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    /**
     * Moves the bar towards the given progress, 0 to 1.
     */
    public void setProgress(float progress) {
        _targetProgress = clamp(progress);
        // Zero or less leaves the wheel spinning if it is not yet determinate. A later 0 keeps
        // determinate mode and shrinks the bar to empty.
        if (_targetProgress > 0f) {
            _isDeterminate = true;
        }
        // The next frame measures no elapsed time, so a long gap since an earlier frame cannot
        // jump the bar.
        _lastFrameTime = 0;
        invalidate();
    }

    /**
     * Shows the given progress, 0 to 1, at once.
     */
    public void setImmediateProgress(float progress) {
        _targetProgress = clamp(progress);
        // The callback is told here because onDraw only reports while progress differs from the
        // target.
        _progress = _targetProgress;
        if (_targetProgress > 0f) {
            _isDeterminate = true;
        }
        if (_callback != null) {
            _callback.onProgressUpdate(_progress);
        }
        invalidate();
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke keeps the whole stroke inside the view.
        float inset = _barPaint.getStrokeWidth() / 2f;
        // Example: w 100, h 80, no padding, stroke 6 gives size 80, left 10, top 0, and bounds
        // (13, 3, 87, 77).
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        _bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        float elapsedSeconds = _lastFrameTime == 0 ? 0f : (now - _lastFrameTime) / 1000f;
        _lastFrameTime = now;

        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        boolean animating;
        if (_isDeterminate) {
            // Fires on the first determinate draw, not when the progress is set.
            if (!_hasDrawnDeterminate) {
                _hasDrawnDeterminate = true;
                if (_callback != null) {
                    _callback.onStartedDrawingDeterminateProgress();
                }
            }
            if (_progress != _targetProgress) {
                // Example: 0.1 s elapsed gives a step of 0.15, so 0.2 moving towards 0.5 becomes
                // 0.35. min and max stop the bar at the target without passing it.
                float step = PROGRESS_PER_SECOND * elapsedSeconds;
                _progress = _progress < _targetProgress ? Math.min(_targetProgress, _progress + step) : Math.max(_targetProgress, _progress - step);
                if (_callback != null) {
                    _callback.onProgressUpdate(_progress);
                }
            }
            // -90 degrees is the top of the circle, and the sweep grows clockwise.
            canvas.drawArc(_bounds, -90, 360 * _progress, false, _barPaint);
            animating = _progress != _targetProgress;
        } else {
            // Example: 0.5 s adds 135 degrees, wrapped into 0 to 360.
            _spinAngle = (_spinAngle + SPIN_DEGREES_PER_SECOND * elapsedSeconds) % 360f;
            canvas.drawArc(_bounds, _spinAngle - 90, SPIN_ARC_DEGREES, false, _barPaint);
            animating = true;
        }

        // When the bar stops or the view is hidden, the frame time is cleared, so a later resume
        // does not count the pause as elapsed time.
        if (animating && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        } else {
            _lastFrameTime = 0;
        }
    }
}
