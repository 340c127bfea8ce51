/*
 * Names the fixed set of window slots around the in-view position, each with a lifecycle state, a
 * signed distance from the centre and an order within its ring.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
    /**
     * Right and down are positive, left and up negative. NEAR slots are one step away and FAR
     * slots two, and the sub-priority 0 to 3 orders right, down, left and up within the same
     * distance; for example, FAR_LEFT has distance -2 and sub-priority 2.
     */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true),
    ;

    private final LifecycleState _initialState;
    /**
     * Enum constants are single shared instances, so this state and the enabled flag are global to
     * every user of the enum. Only _enabled is volatile.
     */
    private       LifecycleState _state;
    private final int            _distanceFromCenter;
    private final int            _subPriorityWithinWindow;
    private volatile boolean     _enabled;

    WindowLocation(final LifecycleState initialState, final int distanceFromCenter, final int subPriorityWithinWindow, boolean enabled)
    {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    public void setLifecycleState(final LifecycleState state)
    {
        _state = state;
    }

    /**
     * Get the zPriority distance from this location to the position
     * of the active view (the position of the active view is defined with arbitrary
     * zPriority 0).
     *
     * @return The zPriority distance from the active view.
     */
    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * Restores only the lifecycle state; the enabled flag keeps its current value.
     */
    public void reset()
    {
        _state = _initialState;
    }
}
