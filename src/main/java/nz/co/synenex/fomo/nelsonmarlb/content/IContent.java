package nz.co.synenex.fomo.nelsonmarlb.content;

import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;

/**
 * Content shown in a collection. The estimate lets callers weigh memory use for each lifecycle
 * state.
 */
public interface IContent
{
    IContentLifecycle getLifecycleDelegate();

    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

    View getView();
    
    /**
     * sets the layer type for the content view, as per View#setLayerType
     * @param layerType The layer type to set on the view. May be #LAYER_TYPE_NONE,
     *            #LAYER_TYPE_SOFTWARE or #LAYER_TYPE_HARDWARE.
     * @return true if the layer type was able to be set, otherwise false, caller can decide how to handle this
     */
    boolean setLayerType(int layerType);
}
