package nz.co.synenex.fomo.nelsonmarlb.content.overlays;

import android.animation.AnimatorSet;

/**
 * Makes the animator sets overlay transitions play, behind the graph so tests can supply their own.
 */
public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        // Each call gives a new set; sets are never shared.
        return new AnimatorSet();
    }
}
