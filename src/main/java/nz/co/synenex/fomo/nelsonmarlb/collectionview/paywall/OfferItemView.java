/*
 * Shows one paywall offer and starts a purchase of it when clicked. init supplies the content
 * element, offer, executor and purchasing service that the click listener reads; a click with no
 * offer or element, or while the current activity is not a DpsActivity, only logs an error. The
 * purchase call runs on the background executor rather than on the click's thread. With custom
 * gestures enabled, touches reach the view through getOnGestureListener, whose single tap calls
 * performClick and so lands in the same click listener.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Offer;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    /**
     * Set together by init and read when a click arrives, so a later init changes what the next
     * click buys.
     */
    private Offer _offer = null;
    private ContentElement<?> _element = null;
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = MainApplication.getCurrentActivity();
                // The activity must be a DpsActivity because purchase takes one; it is captured
                // here and passed into the background task.
                if (_offer != null && _element != null &&
                        activity instanceof DpsActivity) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _purchasingService.purchase((DpsActivity) activity, _offer.id);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    public void init(ContentElement<?> element,
                     Offer offer,
                     boolean customGesturesEnabled,
                     BackgroundExecutor executor,
                     PurchasingService purchasingService) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With custom gestures enabled, touches are left unconsumed here and handled
        // through the gesture listener instead.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    /**
     * Handles taps when custom gestures are enabled and onTouchEvent declines the event.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener =
            new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown claims the gesture so that the later
                    // single-tap-up is delivered to this listener.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Routes the tap through performClick, which runs the click listener set in
                    // the constructor.
                    return performClick();
                }
            };
}
