/*
 * Keeps two maps per article under the service's own monitor: the registrations by overlay id, and
 * the last values each overlay's view published. registerOverlay stores a Registration and wires
 * its two handlers to a bindable view's signals. It then replays the stored properties into the
 * overlay's match bindings, lets the view register its children, and fires a LOAD event;
 * unregisterOverlay undoes these and cancels the overlay's tasks. The event and property paths
 * copy the registrations under the lock, then call views and the scheduler outside it. Tasks are
 * built with the context that postConstruct stored.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.overlays.binding;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionFragment;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Joins the overlays of the articles on screen through their bindings. Overlays register while
 * near the window. An event on a bindable overlay's view (click, double click; load on
 * registering) runs every binding for it, the sender's own or another overlay's naming it as
 * source, as a task on the action scheduler; a new run of a binding cancels the last. A property
 * an overlay's view publishes (a state) is kept, and each overlay's match bindings on it are told
 * when they start or stop holding.
 */
public class OverlayBindingActionService {

    /**
     * Passed to the bindings factory with the executor when the scheduler is built in the
     * constructor.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 10;

    /**
     * Filled by the inject call in the constructor, which must run before the scheduler is created
     * from it.
     */
    @Inject
    BindingsFactory _bindingsFactory;

    private final OverlayActionTaskScheduler _scheduler;
    /**
     * Null until postConstruct; onEvent hands it to every task it creates.
     */
    private CollectionContext _context;

    /**
     * Per article, the registered overlays by id.
     */
    private final Map<Article, Map<String, Registration>> _registrations = new HashMap<Article, Map<String, Registration>>();
    /**
     * Per article and overlay id, the last value of each property the overlay's view published.
     */
    private final Map<Article, Map<String, Map<String, String>>> _properties = new HashMap<Article, Map<String, Map<String, String>>>();

    /**
     * Cancels every scheduled task once the fragment is destroyed; the handler is held in a field
     * so it lives as long as the service.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _scheduler.cancelAll();
        }
    };

    public OverlayBindingActionService(BackgroundExecutor executor, CollectionFragment fragment) {
        // Must come first: _bindingsFactory is null until this call fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
        fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
    }

    /**
     * The context the actions run in (navigation, the binding service of the targets).
     */
    public void postConstruct(CollectionContext context) {
        _context = context;
    }

    /**
     * Registering an overlay again with the same view does nothing.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        Registration registration;
        // Only the maps change under the lock; wiring signals, replaying matches and the LOAD
        // event happen after it is released.
        synchronized (this) {
            Map<String, Registration> overlays = _registrations.get(article);
            if (overlays == null) {
                // Insertion order, so onEvent and onPropertyChange visit an article's overlays in
                // the order they were registered.
                overlays = new LinkedHashMap<String, Registration>();
                _registrations.put(article, overlays);
            }
            Registration existing = overlays.get(overlay.id);
            // The same id with the same view instance returns early, so no second set of handlers
            // and no second LOAD event.
            if (existing != null && existing.view == view) {
                return;
            }
            if (existing != null) {
                // A new view for the same id replaces the old one; the old view's signals stop
                // calling in before the new registration takes its place.
                existing.detach();
            }
            registration = new Registration(article, overlay, view);
            overlays.put(overlay.id, registration);
        }
        DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - registered %s", overlay.id);

        // A view that is not bindable is still findable through getOverlayById but gets no
        // handlers, match updates or LOAD event.
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().add(registration.eventHandler);
            bindable.getPropertyChangeSignal().add(registration.propertyHandler);

            // Replays values that source overlays published earlier, so an overlay registered
            // after its source still starts in the right match state; unknown or null values are
            // skipped.
            for (MatchOverlayBinding match : overlay.matchBindings) {
                String value = getProperty(article, match.source, match.property);
                if (value != null) {
                    registration.updateMatch(match, value);
                }
            }

            // Children are registered before LOAD fires, so they are in place when its actions
            // run.
            bindable.registerChildrenForBinding(this);

            // Goes through onEvent like a view's own event, so LOAD bindings run whose source is
            // this overlay (their default) or that name it.
            IBindableOverlayView.Event load = new IBindableOverlayView.Event();
            load.view = bindable;
            load.type = OnEventOverlayBinding.Type.LOAD;
            onEvent(article, load);
        }
    }

    public void unregisterOverlay(Article article, Overlay overlay) {
        Registration registration;
        synchronized (this) {
            Map<String, Registration> overlays = _registrations.get(article);
            // An unknown article or overlay id leaves everything unchanged and skips the cleanup
            // below.
            registration = overlays == null ? null : overlays.remove(overlay.id);
            // When an article's last overlay goes, its stored properties go too, so a later
            // registration replays nothing.
            if (overlays != null && overlays.isEmpty()) {
                _registrations.remove(article);
                _properties.remove(article);
            }
        }
        if (registration != null) {
            DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - unregistered %s", overlay.id);
            registration.detach();
            // Cancels the tasks filed under this overlay's id, which are those of its own
            // bindings, whichever overlay sent the event.
            _scheduler.cancelTasksById(overlay.id);
            if (registration.view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) registration.view).unregisterChildrenForBinding(this);
            }
        }
    }

    /**
     * The registered view of the article's overlay with the given id; null when it is not
     * registered.
     */
    public synchronized View getOverlayById(Article article, String id) {
        Map<String, Registration> overlays = _registrations.get(article);
        Registration registration = overlays == null ? null : overlays.get(id);
        return registration == null ? null : registration.view;
    }

    /**
     * Null when the article, the overlay or the property is unknown.
     */
    private synchronized String getProperty(Article article, String overlayId, String name) {
        Map<String, Map<String, String>> overlays = _properties.get(article);
        Map<String, String> properties = overlays == null ? null : overlays.get(overlayId);
        return properties == null ? null : properties.get(name);
    }

    /**
     * A copy, so callers can walk it without the lock while overlays register or unregister.
     */
    private synchronized ArrayList<Registration> getRegistrations(Article article) {
        Map<String, Registration> overlays = _registrations.get(article);
        return overlays == null ? new ArrayList<Registration>() : new ArrayList<Registration>(overlays.values());
    }

    /**
     * A binding fires when its type equals the event's and its source equals the sender's id, an
     * unset source meaning the overlay itself. Example: overlay B has {CLICK, source "A"}; a click
     * on A's view runs B's action with A's view, filed under B's id.
     */
    private void onEvent(Article article, IBindableOverlayView.Event event) {
        String senderId = event.view.getData().id;
        for (Registration registration : getRegistrations(article)) {
            for (OnEventOverlayBinding binding : registration.overlay.bindings) {
                String source = binding.source != null ? binding.source : registration.overlay.id;
                if (binding.type == event.type && source.equals(senderId) && binding.action != null) {
                    Runnable task = OverlayActionTasks.createTaskForAction(_context, binding.action, event.view,
                            registration.overlay.id, event.type);
                    // When no task can be made for the action, nothing is cancelled or scheduled.
                    if (task != null) {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - %s on %s runs %s of %s", event.type, senderId, binding.action,
                                registration.overlay.id);
                        // An earlier task of this overlay for the same event type is cancelled
                        // first; two matching bindings on one overlay for one event therefore
                        // leave only the second's task scheduled.
                        _scheduler.cancelTasksByIdAndEventType(registration.overlay.id, event.type);
                        _scheduler.schedule(task, registration.overlay.id, event.type);
                    }
                }
            }
        }
    }

    private void onPropertyChange(Article article, IBindableOverlayView.PropertyChange change) {
        String senderId = change.view.getData().id;
        // The value is stored before any match is updated, so an overlay registering meanwhile
        // replays the new value.
        synchronized (this) {
            Map<String, Map<String, String>> overlays = _properties.get(article);
            if (overlays == null) {
                overlays = new HashMap<String, Map<String, String>>();
                _properties.put(article, overlays);
            }
            Map<String, String> properties = overlays.get(senderId);
            if (properties == null) {
                properties = new HashMap<String, String>();
                overlays.put(senderId, properties);
            }
            // A null value is stored as well and then reads as unknown when a later registration
            // replays matches.
            properties.put(change.name, change.value);
        }
        for (Registration registration : getRegistrations(article)) {
            for (MatchOverlayBinding match : registration.overlay.matchBindings) {
                // Unlike event bindings, a match binding has no default source; one with a null
                // source never matches here.
                if (senderId.equals(match.source) && change.name.equals(match.property)) {
                    registration.updateMatch(match, change.value);
                }
            }
        }
    }

    /**
     * One registered overlay, with the handlers it listens to its view through (held here, as
     * signals hold them weakly) and whether each of its match bindings holds.
     */
    private class Registration {
        final Article article;
        final Overlay overlay;
        final View view;
        /**
         * The last result told to the view per binding; no entry means the view has not been told
         * yet.
         */
        final Map<MatchOverlayBinding, Boolean> matches = new HashMap<MatchOverlayBinding, Boolean>();

        final Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
            @Override
            public void onDispatch(IBindableOverlayView.Event event) {
                // Uses the article this overlay was registered under, not one taken from the
                // sender.
                onEvent(article, event);
            }
        };

        final Signal.Handler<IBindableOverlayView.PropertyChange> propertyHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
            @Override
            public void onDispatch(IBindableOverlayView.PropertyChange change) {
                onPropertyChange(article, change);
            }
        };

        Registration(Article article, Overlay overlay, View view) {
            this.article = article;
            this.overlay = overlay;
            this.view = view;
        }

        /**
         * Tells the view when the binding starts or stops holding.
         */
        void updateMatch(MatchOverlayBinding match, String value) {
            // Holds only for a non-null value equal to the binding's value: with "on" expected,
            // "on" gives true, while "off" or null give false.
            boolean holds = value != null && value.equals(match.value);
            Boolean held = matches.put(match, holds);
            // The view hears the first result and each change; the same result twice in a row is
            // not repeated.
            if ((held == null || held != holds) && view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) view).handleMatch(match, holds);
            }
        }

        /**
         * Removes both handlers from a bindable view; other views never had any.
         */
        void detach() {
            if (view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) view).getEventSignal().remove(eventHandler);
                ((IBindableOverlayView) view).getPropertyChangeSignal().remove(propertyHandler);
            }
        }
    }
}
