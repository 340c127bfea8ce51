/*
 * Tappable pill view that forwards taps to its view controller and restyles itself from a chrome
 * style descriptor. Its gesture listener accepts down and up events and turns a single tap into
 * performClick(), which runs the click listener installed in the constructor. That listener calls
 * onUpdatePillTapped() only after setViewController() has supplied a controller. setCustomStyle()
 * looks up the icon and text children by id, so those children must exist, and it applies only the
 * style fields that are non-null.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.AbstractEntityViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener {

    private OnGestureListener _gestureListener;
    private AbstractEntityViewController _viewController;

    private final int UPDATE_PADDING = 20;

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Members are injected from the application graph before any listener is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        addOnClickListener();

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            // A single tap reuses the normal click path, so taps seen by the gesture system and
            // ordinary clicks end in the same click listener.
            @Override
            public boolean onSingleTapUp( MotionEvent e ) {
                performClick();
                return true;
            }

            @Override
            public boolean onUp( MotionEvent ev ) {
                return true;
            }

            @Override
            public boolean onDown( MotionEvent e ) {
                return true;
            }
        };
    }

    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    private void addOnClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before setViewController() is called are ignored rather than
                // failing.
                if(_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    /**
     * @see nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener#getOnGestureListener()
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setCustomStyle(final ChromeStyleDescriptor ccsd, final FontUtils fontUtils) {

        ImageView refreshIcon = (ImageView) findViewById(R.id.refresh_icon);
        TextView textView = (TextView) findViewById(R.id.pill_text);

        if(ccsd!= null) {
            if (ccsd.fontColor != null) {
                textView.setTextColor(ccsd.fontColor);
            }
            if (ccsd.fontFace != null) {
                textView.setTypeface(fontUtils.getFontFace(ccsd.fontFace));
            }
            if (ccsd.fontSize != null) {
                textView.setTextSize(ccsd.fontSize);

                // Assumes the pill already has layout params, which it gets from its parent,
                // because the height is written straight into them.
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // The 20-pixel padding is scaled by the screen's horizontal physical dpi over 160.
                // At an xdpi of 320 that gives 40, so a 30 px text size yields a pill height of 70
                // px.
                final int paddingAdjustedForItemDensity = Math.round(UPDATE_PADDING * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
                layoutParams.height = Math.round(textView.getTextSize() + paddingAdjustedForItemDensity);
                setLayoutParams(layoutParams);
                requestLayout();
            }
            if (ccsd.primaryColor != null) {
                refreshIcon.setColorFilter(ccsd.primaryColor);
            }
            if (ccsd.backgroundColor != null) {
                Drawable background = getBackground();
                // SRC_IN tints the existing background drawable in the given colour while keeping
                // its shape.
                background.setColorFilter(ccsd.backgroundColor, PorterDuff.Mode.SRC_IN);
                if(ccsd.backgroundOpacity != null) {
                    // Opacity is a fraction scaled to the 0 to 255 alpha range and truncated by
                    // the cast; 0.5 gives 127.
                    background.setAlpha((int)(ccsd.backgroundOpacity * 0xFF));
                }
            }
        }
    }
}
