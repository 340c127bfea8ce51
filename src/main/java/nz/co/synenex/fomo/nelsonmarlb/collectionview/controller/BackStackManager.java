/*
 * Keeps a bounded history of visited collection elements, each paired with its article scroll
 * position, so back navigation can pop the latest one. Every method is synchronized on the
 * manager, so pushes, pops and clears from different threads don't interleave.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import java.util.Stack;

import nz.co.synenex.fomo.nelsonmarlb.model.ScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class BackStackManager {

    static final int MAX_BACK_STACK = 26;

    /**
     * Fixed pairing of element and scroll position, captured at push time.
     */
    public static class BackStackEntry {

        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;

        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition) {
            _element = element;
            _articlePosition = articlePosition;
        }

        public CollectionElement getElement() {
            return _element;
        }

        public ScrollPosition getArticlePosition() {
            return _articlePosition;

        }

    }

    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

    public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {
        // The oldest entry is dropped only when the size already exceeds 26, so the stack holds at
        // most 27 entries. At 27, the bottom entry is removed and the push brings the size back to
        // 27.
        if (_backStacks.size() > MAX_BACK_STACK) {
            _backStacks.remove(0);
        }
        BackStackEntry entry = new BackStackEntry(element, articlePosition);
        _backStacks.push(entry);
    }

    public synchronized BackStackEntry popFromBackStack() {
        // An empty stack returns null instead of throwing EmptyStackException.
        return !_backStacks.empty() ? _backStacks.pop() : null;
    }

    public synchronized void clear() {
        _backStacks.clear();
    }

}
