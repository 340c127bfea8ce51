/*
 * Contract for overlay views that take part in bindings: each exposes signals for property changes
 * and events, whose payloads carry a view reference, handles match bindings being registered or
 * unregistered, and registers or unregisters its children with an OverlayBindingActionService.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {

    final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    void handleMatch(MatchOverlayBinding matchBinding, boolean isRegistering);

    Signal<PropertyChange> getPropertyChangeSignal();
    Signal<Event> getEventSignal();

    void registerChildrenForBinding(OverlayBindingActionService bindings);
    void unregisterChildrenForBinding(OverlayBindingActionService bindings);

}
