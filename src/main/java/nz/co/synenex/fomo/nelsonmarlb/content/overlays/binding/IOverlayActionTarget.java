package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;

/**
 * An interface  to be implemented by any view which wishes to execute actions (on its children, or otherwise).
 *
 * It is entirely up to the class which receives `executeAction` to decide how it handles the execution.
 */
public interface IOverlayActionTarget {

    /**
     * An implementer must call exactly one of these once the action ends or is abandoned, so the
     * caller can go on.
     */
    interface ExecutionDelegate {
        void done();
        void cancel();
    }

    void executeAction(OverlayAction action, ExecutionDelegate delegate, final OnEventOverlayBinding.Type currentEvent);

}
