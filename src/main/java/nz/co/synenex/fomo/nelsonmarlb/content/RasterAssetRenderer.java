/*
 * Renders a raster asset by decoding its image file into a ref-counted bitmap, with scheduling
 * handled by the superclass through the given scheduler.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

import com.google.common.util.concurrent.ListenableFutureTask;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.RasterAsset;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;
import nz.co.synenex.fomo.nelsonmarlb.image.RefCountedBitmap;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(final RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
            final BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Decodes from the URI's path component on each call; nothing is cached here, so every
        // render decodes the file again.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
