package nz.co.synenex.fomo.nelsonmarlb.content;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;

/**
 * Compare background content type, then lifecycle state, then sub-priority, then content type to determine which content to load next
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters. Among otherwise equal entries, later constants load first.
     * TILE_BACKGROUND loads before everything else regardless of its position.
     */
    public static enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND;
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;
    
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) 
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * @return order content to be loaded (-1 orders this content before another, 1 after). Sorting compares background content type first, then lifecycle state, then sub-priority, then content type
     */
    @Override
    public int compareTo(LoadPriority another)
    {
        // A null argument gives -1, so this entry sorts before null.
        int result = -1; // default
        if (another != null)
        {
            // background content is ordered before all other content
            if (_contentType == ContentType.TILE_BACKGROUND && another._contentType != ContentType.TILE_BACKGROUND)
                return -1;
            else if (another._contentType == ContentType.TILE_BACKGROUND && _contentType != ContentType.TILE_BACKGROUND)
                return 1;
            
            // then check lifecycle state, higher lifecycle value is ordered first
            if (_lifecycleState.ordinal() > another._lifecycleState.ordinal())
            {
                // A higher LifecycleState ordinal loads first, so reordering that enum changes the
                // load order.
                result = -1;
            }
            else if (another._lifecycleState.ordinal() > _lifecycleState.ordinal())
            {
                result = 1;
            }
            else // lifecycle state is identical, look at sub-priority then
            {
                int subPriorityDiff = _subPriority - another._subPriority;
                // A lower sub-priority loads first.
                if (subPriorityDiff > 0)
                    result = 1;
                else if (subPriorityDiff < 0)
                    result = -1;
                else // identical -> determine based on contentType (tile/overlay)
                {
                    // The result is the ordinal difference, not just -1 or 1. For example, OVERLAY
                    // (2) against TILE_VIEWPORT (1) gives -1, so OVERLAY loads first. Equal types
                    // give 0.
                    result = another._contentType.ordinal() - _contentType.ordinal(); // higher ContentType has priority - highest enum value enumerated first
                }
            }
        }
        return result;
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
