/*
 * Contract for content that moves through window states and reports its readiness and visibility
 * changes; ContentLifecycleDelegate implements it.
 */
package nz.co.synenex.fomo.nelsonmarlb.content.delegates;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.WindowLocation;
import nz.co.synenex.fomo.nelsonmarlb.content.IContent;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

public interface IContentLifecycle {
    /**
     * Declaration order matters: ordinal comparisons treat every state after OUTSIDE (FAR, NEAR,
     * IN_VIEW) as still inside the window, as HtmlAssetLifecycleDelegate.onUnfocus does.
     */
    public static enum LifecycleState {EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW}

    public static enum ReadyState {NONE, PARTIAL, FULL}

    public void onOutside();

    /**
     * subPriority orders items within the same state and becomes part of their LoadPriority.
     */
    public void onFar(final int subPriority, final WindowLocation location);

    public void onNear(final int subPriority, final WindowLocation location);

    public void onInView();

    public void onExitFar();

    public void onExitInView();

    public void onFocus();

    public void onUnfocus();

    public LifecycleState getLifecycleState();

    public boolean isFocused();

    public void setReadyState(final ReadyState state);

    public ReadyState getReadyState();

    public void addReadyToDisplayHandler(final Signal.Handler<IContent> handler);

    public void removeReadyToDisplayHandler(final Signal.Handler<IContent> handler);

    public boolean addVisibilityBlocker(final Object blocker);

    public boolean removeVisibilityBlocker(final Object blocker);

    public Signal<Integer> getChangingVisibilitySignal();
}
