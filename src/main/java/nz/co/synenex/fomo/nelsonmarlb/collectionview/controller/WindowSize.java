package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of the lifecycle window one entity takes. Every entity takes the location at its
 * horizontal distance from the focus; an entity whose content scrolls vertically (a column of
 * tiles) also takes the up and down locations of its slice while it is in view.
 */
public class WindowSize {

    /**
     * Either consume call sets this. Until one does, the entity takes no location.
     */
    private boolean _centerConsumed = false;
    private boolean _verticalSliceConsumed = false;

    /**
     * Forgets what was consumed, ready for the next lifecycle pass.
     */
    public void reset() {
        // Both flags clear together, so an entity takes nothing until it consumes again.
        _centerConsumed = false;
        _verticalSliceConsumed = false;
    }

    /**
     * Takes only the location at the entity's horizontal distance.
     */
    public void consumeCenterLocation() {
        _centerConsumed = true;
    }

    /**
     * Takes the location at the entity's horizontal distance and, in view, the locations above
     * and below it.
     */
    public void consumeVerticalSlice() {
        _centerConsumed = true;
        _verticalSliceConsumed = true;
    }

    public boolean isVerticalSliceConsumed() {
        return _verticalSliceConsumed;
    }

    /**
     * The window locations taken by an entity at the given distance from the focused one, nearest
     * first. Distances beyond the far ring take no location.
     */
    public List<WindowLocation> getLocations(int distanceFromFocus) {
        List<WindowLocation> locations = new ArrayList<WindowLocation>();
        if (!_centerConsumed) {
            return locations;
        }
        switch (distanceFromFocus) {
            case 0:
                locations.add(WindowLocation.IN_VIEW);
                // The vertical slice adds the up and down locations only at distance 0. Elsewhere
                // it takes the same single location as the center.
                if (_verticalSliceConsumed) {
                    locations.add(WindowLocation.NEAR_DOWN);
                    locations.add(WindowLocation.NEAR_UP);
                    locations.add(WindowLocation.FAR_DOWN);
                    locations.add(WindowLocation.FAR_UP);
                }
                break;
            case 1:
                locations.add(WindowLocation.NEAR_RIGHT);
                break;
            case -1:
                locations.add(WindowLocation.NEAR_LEFT);
                break;
            case 2:
                locations.add(WindowLocation.FAR_RIGHT);
                break;
            case -2:
                locations.add(WindowLocation.FAR_LEFT);
                break;
            // Distances of 3 or more either way take no location.
            default:
                break;
        }
        return locations;
    }
}
