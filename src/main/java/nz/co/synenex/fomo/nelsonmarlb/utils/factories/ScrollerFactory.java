/*
 * Injectable singleton whose createOverScroller builds a new OverScroller for the given Context on
 * every call, using the default interpolator.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provider for an OverScroller
 */
@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
