package nz.co.synenex.fomo.nelsonmarlb.transition;

import android.transition.Transition;

/**
 * A TransitionListener whose callbacks do nothing, so users override only the ones they need.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    /**
     * Every callback is empty, so a subclass can override any of them without calling super.
     */
    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
