/*
 * Holds back the display of a group of content items until every item reaches a minimum lifecycle
 * ready state, and tells a listener to show or hide that group. The constructor sorts the items
 * into ready and pending sets by comparing enum ordinals, and registers itself as each item's
 * ready handler. onDispatch moves an item between the sets on the main thread. updateContentShown
 * calls the listener only when the empty or non-empty state of the pending set changes. setEnabled
 * detaches the handler and clears both sets, and turning it on again rescans every item.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.overlays.IOverlayView;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    public interface ContentReadyListener {
        public void onShowContent(Object contentGroupKey);
        public void onHideContent(Object contentGroupKey);
    }

    private final ContentReadyListener _listener;
    private final Object _key;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Cached once; the comparisons treat a higher declaration order in ReadyState as more ready.
     */
    private final int _readyStateOrdinal;

    /**
     * Every add goes with a remove from the other set, so an item is never in both; only the
     * emptiness of the pending set decides visibility.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();

    private boolean _enabled = true;
    /**
     * Keeps the listener from being called twice in a row for the same transition.
     */
    private boolean _contentShown = false;

    private final ThreadUtils _threadUtils;

    /**
     * Tracks the given content and notifies the listener to show the content once all of it
     * has reached at least the given ready state, and to hide it when any falls below again.
     */
    public ContentReadyHandler(Object key, List<IContent> contentList,
                               ContentReadyListener listener, IContentLifecycle.ReadyState readyState,
                               ThreadUtils threadUtils) {

        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        // With an empty list, or with every item already ready, onShowContent fires synchronously
        // from inside the constructor.
        updateContentShown();
    }

    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;
            for (IContent content : _contentList) {
                if (_enabled) {
                    IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
                    if (readyState.ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    // Disabling leaves _contentShown unchanged and does not notify the listener.
                    // After a later enable, onShowContent fires only if the content was hidden
                    // when it was disabled.
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            // The rescan above can change the pending set, so visibility is recomputed only when
            // turning on.
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // A dispatch from a worker thread re-enters on the UI thread, so the sets and the enabled
        // check are only touched there. A dispatch queued before a disable is dropped when it
        // runs.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContentReadyHandler.this.onDispatch(data);
                }
            });
        } else if (_enabled){

            // The current state is read from the delegate rather than assumed from the event, so
            // an item that drops below the threshold moves back to pending.
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                    _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), 
                    data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

            updateContentShown();
        }
    }

    /**
     * Example: three items with two ready leave one pending and hide the content if it was shown.
     * When the last item becomes ready, the pending set empties and onShowContent fires once.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

}
