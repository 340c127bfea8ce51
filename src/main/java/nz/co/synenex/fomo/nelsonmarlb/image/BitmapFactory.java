/*
 * Decodes image files into bitmaps sized for the device, either through a shared pool of
 * reference-counted bitmaps or directly. Every decode path first reads only the image bounds, then
 * picks a power-of-two sample size so neither side exceeds MAX_BITMAP_SIZE, which is fixed once
 * per process from the screen size. Pooled decoding reuses a pool bitmap of matching size when no
 * down-sampling is needed. The two paths without the pool catch out-of-memory errors, report them
 * to the memory manager and hand back no bitmap.
 */
package nz.co.synenex.fomo.nelsonmarlb.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.content.delegates.IContentLifecycle;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.BitmapUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;

@Singleton
public class BitmapFactory {
    /**
     * Computed once when the class loads, from the system display metrics; getMaxBitmapSize shows
     * the only values it can take.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(final FileUtils fileUtils, final BitmapUtils bitmapUtils, final BitmapPool bitmapPool,
            final MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Returns the options rather than the bitmap: the decoded bitmap is stored in
     * options.inBitmap, so passing the same options back on the next call lets the decoder write
     * into that bitmap again. After an out-of-memory error, inBitmap is null.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Overlay overlay,
            IContentLifecycle.LifecycleState lifecycleState, Asset asset, android.graphics.BitmapFactory.Options options) {
        if (options == null) {
            options = new android.graphics.BitmapFactory.Options();
            // Mutable so the result can serve as inBitmap on a later decode.
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else if (options.inBitmap != null && (options.inSampleSize != 1 || asset.size.width != options.inBitmap
                .getWidth() || asset.size.height != options.inBitmap.getHeight())) {
            // A held bitmap is kept only at sample size 1 with exactly the asset's width and
            // height; otherwise it is recycled and the sample size recomputed, so a held 2000x1500
            // bitmap is dropped for a 4000x3000 asset.
            options.inBitmap.recycle();
            options.inBitmap = null;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }

        Bitmap decodedBitmap = null;
        String filePath = asset.uri.getPath();

        try {
            decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
        } catch (OutOfMemoryError oom) {
            // The overlay and lifecycle state go to the memory manager, and the decode is not
            // retried.
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }
        options.inBitmap = decodedBitmap;
        return options;
    }

    /**
     * Fits the file inside maxWidth by maxHeight, keeping its aspect ratio; both limits must be
     * nonzero since they divide. With MAX_BITMAP_SIZE 2048, a 3000x2000 file and limits 800x600
     * give per-axis ratios 3 and 3 and a minimum sample size of 2, so it decodes at 1500x1000.
     * Then widthRatio 0.533 is below heightRatio 0.6, so the result is 800x533.
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, int maxWidth, int maxHeight) {
        String filePath = file.getAbsolutePath();
        Bitmap bitmap = null;
        final Dimension dimensions = getDimensions(filePath);
        int widthInSampleSize = dimensions.width / maxWidth;
        int heightInSampleSize = dimensions.height / maxHeight;
        int minimumInSampleSize = getMinimumInSampleSize(dimensions);
        // A file smaller than the limits gives per-axis ratios of 0, and Android treats a sample
        // size of 0 as 1.
        int idealInSampleSize = Math.min(minimumInSampleSize, Math.max(widthInSampleSize, heightInSampleSize));

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = idealInSampleSize;

        try {
            Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            if (decodedBitmap == null) {
                return null;
            }
            int decodedWith = decodedBitmap.getWidth();
            int decodedHeight = decodedBitmap.getHeight();
            float widthRatio = (float) maxWidth / (float) decodedWith;
            float heightRatio = (float) maxHeight / (float) decodedHeight;

            if (widthRatio > heightRatio) {
                // Constrain by max height
                bitmap = createScaledBitmap(decodedBitmap, (int) (decodedWith * heightRatio), maxHeight);
            } else {
                // Constrain by max width
                bitmap = createScaledBitmap(decodedBitmap, maxWidth, (int) (decodedHeight * widthRatio));
            }
            // createScaledBitmap returns the source itself when no resize is needed, and recycling
            // it then would destroy the result.
            if (bitmap != decodedBitmap) {
                decodedBitmap.recycle();
            }
        } catch (OutOfMemoryError oom) {
            // bitmap is still null here, so the caller receives null.
            _memoryManager.onOutOfMemory(filePath, null);
        }
        return bitmap;
    }

    /**
     * Draws all of src stretched over the new bitmap with filtering. src is never recycled here,
     * so the caller stays responsible for it.
     */
    public Bitmap createScaledBitmap(Bitmap src, int resizedWidth, int resizedHeight) {
        Bitmap bitmap = src;
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", resizedWidth, resizedHeight, srcWidth, srcHeight);
        if (resizedWidth != srcWidth || resizedHeight != srcHeight) {
            Bitmap dst = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.setBitmap(dst);
            canvas.drawBitmap(src, null, new Rect(0, 0, resizedWidth, resizedHeight), paint);
            bitmap = dst;
        }
        return bitmap;
    }

    /**
     * Returns a pooled, reference-counted bitmap or null; out-of-memory errors from decoding are
     * not caught here and reach the caller.
     */
    public RefCountedBitmap decodeFile(final String filePath) {
        String normalizedFilePath = _fileUtils.normalizeUnicodeInFilePath(filePath);
        RefCountedBitmap refBitmap;
        Dimension dimensions = getDimensions(normalizedFilePath);
        int inSampleSize = getMinimumInSampleSize(dimensions);
        // Pool lookups use the size after sampling, for example 5000x3000 at sample size 4 becomes
        // 1250x750.
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        if (inSampleSize == 1) {
            refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            // A null from the pool falls through to the error log below.
            if (refBitmap != null) {
                android.graphics.BitmapFactory.Options optionsToRecycle = _bitmapUtils
                        .createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);
                Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizedFilePath, optionsToRecycle);
                // Success requires the decoder to have written into the pool bitmap itself; any
                // other result releases the pool reference and returns null.
                if (decodedBitmap != null && decodedBitmap == refBitmap.getBitmap()) {
                    refBitmap.setOptions(optionsToRecycle);
                } else {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        } else {
            android.graphics.BitmapFactory.Options optionsToRecycle = _bitmapUtils.createOptionsToRecycle(null,
                    inSampleSize);
            Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeFile(normalizedFilePath, optionsToRecycle);
            // Down-sampled images skip reuse: a fresh bitmap is decoded, then handed to the pool
            // for reference counting.
            refBitmap = _bitmapPool.refCountBitmap(decodedBitmap, optionsToRecycle);
        }

        if (refBitmap == null) {
            // The bitmap can not be decoded or created.
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refBitmap;
    }

    /**
     * Smallest power of two that brings the longer side within MAX_BITMAP_SIZE. With 2048, a
     * 5000x3000 image gives ceil(5000/2048)=3, and log2(3)=1.58 rounds up to 2, so the result is
     * 4. Images within the limit get 1.
     */
    public int getMinimumInSampleSize(final Dimension dimensions) {
        int inSampleSize = 1;
        if (dimensions.width > MAX_BITMAP_SIZE || dimensions.height > MAX_BITMAP_SIZE) {
            final double scaleFactor = (dimensions.width > dimensions.height) ?
                    Math.ceil(((double) dimensions.width) / MAX_BITMAP_SIZE) :
                    Math.ceil(((double) dimensions.height) / MAX_BITMAP_SIZE);
            final int roundedScaleFactor = (int) scaleFactor;
            // Round up to the next power of two
            final int exponent = (int) Math.ceil(Math.log(roundedScaleFactor) / Math.log(2));
            inSampleSize = (int) Math.pow(2, exponent);
        }
        return inSampleSize;
    }

    public Dimension getScaledDimensions(final Dimension originalDimensions, final int inSampleSize) {
        // Zero would divide by zero below.
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        return (inSampleSize == 1) ? originalDimensions :
                new Dimension(originalDimensions.width / inSampleSize, originalDimensions.height / inSampleSize);
    }

    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap bitmap) {
        RefCountedPdfBitmap refCountedPdfBitmap;
        if (bitmap != null) {
            // Draining the pool first makes room for the copy made next.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }
            final Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            final android.graphics.BitmapFactory.Options optionsToRecycle = _bitmapUtils
                    .createOptionsToRecycle(bmpCopy, 1);
            // The copy, not the caller's bitmap, goes to the pool, so the caller keeps its
            // original.
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, optionsToRecycle);
        } else {
            refCountedPdfBitmap = null;
        }

        return refCountedPdfBitmap;
    }

    public void releaseResources() {
        // Delegates entirely to the pool; this class holds no bitmaps of its own.
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(final String filePath) {
        final android.graphics.BitmapFactory.Options optionsToRecycle = new android.graphics.BitmapFactory.Options();
        // Reads only the header for width and height, allocating no pixels.
        optionsToRecycle.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, optionsToRecycle);
        return new Dimension(optionsToRecycle.outWidth, optionsToRecycle.outHeight);
    }

    private static int getMaxBitmapSize() {
        final DisplayMetrics met = Resources.getSystem().getDisplayMetrics();
        // Uses the longer screen side, so orientation does not matter: 1080x1920 gives 2048 and
        // 1600x2560 gives 4096, while anything above 4096 is logged as unsupported and still
        // capped at 4096.
        int maxSize = Math.max(met.widthPixels, met.heightPixels);

        if (maxSize <= 2048) {
            maxSize = 2048;
        } else if (maxSize > 2048 && maxSize <= 4096) {
            maxSize = 4096;
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxSize);
            maxSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);
        return maxSize;
    }
}
