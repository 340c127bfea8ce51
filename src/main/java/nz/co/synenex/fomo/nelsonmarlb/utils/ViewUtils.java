/*
 * Puts two view operations, adding a child to a parent and checking a view's window attachment,
 * behind one injectable singleton.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * View operations behind an injectable object.
 */
@Singleton
public class ViewUtils {

    @Inject
    public ViewUtils() {
    }

    public void addView(ViewGroup parent, View child) {
        parent.addView(child);
    }

    /**
     * ViewCompat answers the attachment check on platform versions older than View's own
     * isAttachedToWindow.
     */
    public boolean isAttachedToWindow(View view) {
        return ViewCompat.isAttachedToWindow(view);
    }
}
