/*
 * Swaps the visible state view of a multi-state overlay, either by a timed alpha cross-fade or by
 * a plain switch. Both paths end with the new view visible at full alpha and the old one
 * invisible.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import javax.inject.Inject;

/**
 * Moves a multi-state overlay from one state's view to another's: a cross-fade of the given
 * duration, or a plain switch. One transition runs at a time; starting another ends the running
 * one first.
 */
public class SlideshowAnimator {

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private AnimatorSet _running = null;

    @Inject
    public SlideshowAnimator() {
    }

    /**
     * Shows to and hides from (either may be null). onEnd runs once the new view shows fully.
     */
    public void transition(final View from, final View to, long durationMs, final Runnable onEnd) {
        // Jumping the old set to its end first runs its listener, which hides its old view and
        // runs its onEnd, before this transition touches the views.
        end();

        // A zero duration, a missing view or the same view on both sides is a plain switch, and
        // onEnd runs before this method returns.
        if (durationMs <= 0 || from == null || to == null || from == to) {
            if (from != null && from != to) {
                from.setVisibility(View.INVISIBLE);
            }
            if (to != null) {
                to.setAlpha(1f);
                to.setVisibility(View.VISIBLE);
            }
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }

        // The new view starts transparent and on top, so it fades in over the old one.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        to.bringToFront();

        AnimatorSet set = _animatorSetFactory.createAnimatorSet();
        // The old view fades from whatever alpha it has now, not from 1.
        set.playTogether(ObjectAnimator.ofFloat(to, View.ALPHA, 0f, 1f), ObjectAnimator.ofFloat(from, View.ALPHA, from.getAlpha(), 0f));
        set.setDuration(durationMs);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The old view is hidden and both alphas are reset to 1, so a later plain switch
                // shows a view fully opaque.
                from.setVisibility(View.INVISIBLE);
                from.setAlpha(1f);
                to.setAlpha(1f);
                // end() has already cleared the slot when it forced this end, so the slot is
                // cleared only if this set still holds it.
                if (_running == animation) {
                    _running = null;
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        _running = set;
        set.start();
    }

    /**
     * Jumps a running transition to its end.
     */
    public void end() {
        if (_running != null) {
            AnimatorSet running = _running;
            _running = null;
            running.end();
        }
    }
}
