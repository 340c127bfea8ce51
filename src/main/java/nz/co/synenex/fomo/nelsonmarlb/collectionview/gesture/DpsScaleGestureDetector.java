/*
 * Wraps the platform scale detector, rejecting a null listener and, on KitKat and later, switching
 * off quick scale so a double-tap-and-drag does not start a zoom.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class DpsScaleGestureDetector extends ScaleGestureDetector {
	@SuppressLint("NewApi")
	public DpsScaleGestureDetector(Context context, DpsGestureListener
			gestureListener){
		super(context, gestureListener);
		if (gestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // setQuickScaleEnabled exists only from API 19, hence this check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setQuickScaleEnabled(false);
        }
	}
}
