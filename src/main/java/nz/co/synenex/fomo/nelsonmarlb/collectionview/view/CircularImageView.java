package nz.co.synenex.fomo.nelsonmarlb.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image clipped to the largest circle that fits the view. When highlighted, a dark veil lies
 * over the circle so something drawn above it (a retry button) stands out.
 */
public class CircularImageView extends ImageView {

    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _highlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _highlightPaint.setColor(0x99000000);
    }

    public void setHightlightEnabled(boolean enabled) {
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _clipPath.reset();
        // The radius is half the shorter side, so a 200 x 100 view clips to a circle of radius 50
        // centred at (100, 50). The corners outside it are never drawn.
        _clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save and restore keep the circular clip to this draw, so it does not carry over to
        // drawing that follows on the same canvas.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        if (_highlightEnabled) {
            // The veil fills the same path as the clip, so it darkens only the circle and never
            // the corners.
            canvas.drawPath(_clipPath, _highlightPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
