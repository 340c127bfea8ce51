package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.graphics.Point;
import android.graphics.Rect;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HorizontalJustification;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScalingBehavior;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VerticalJustification;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.image.BitmapFactory;

/**
 * Static geometry helpers for placing PDF crop boxes within a window.
 */
public class PdfUtils  {

    /**
     * A static field, filled by Dagger's static injection rather than per instance.
     */
    @Inject
    static PreferencesService _preferencesService;

    public static boolean enableMuPDF = true;

    public static String getSourceWithoutPageIndex(String source) {
        // Removes only a trailing "#<digits>", e.g. "doc.pdf#12" becomes "doc.pdf". A '#' without
        // digits, or one in the middle of the string, is kept.
        return source.replaceAll("#[0-9]+$", "");
    }

    /*
     * Calculates a Dimension scaled from an old Dimension by a scaling factor.
     */
    public static Dimension calScaledSize (Dimension oldSize, double newScale) {
        // Rounds to the nearest pixel, e.g. 101x50 scaled by 0.5 gives 51x25.
        return new Dimension((int) Math.round(oldSize.width * newScale),
                             (int) Math.round(oldSize.height * newScale));
    }

    /*
     * Given sizes for the containing window overlay, source crop box image and a given scaling
     * behavior, with vertical and horizontal justification, calculates a Rectangle indicating
     * where the crop box image should be positioned within the containing window overlay.
     */
    public static Rect calculateOverlayRect (Dimension windowSize,
                                             Dimension cropBoxSize,
                                             ScalingBehavior scalingBehavior,
                                             double zoomLevel,
                                             VerticalJustification verticalJustification,
                                             HorizontalJustification horizontalJustification) {

        Rect overlayRect = null;

        // For invalid input this logs an error and returns null instead of throwing, so callers
        // must handle null.
        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        }
        else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
        }
        else {

            int scaledSrcWidth;
            int scaledSrcHeight;
            double widthScalingFactor = (double) windowSize.width / (double) cropBoxSize.width;
            double heightScalingFactor = (double) windowSize.height / (double) cropBoxSize.height;

            // determine the width & height scaling factors for the overlay window
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                // ISOMORPHIC fits the whole crop box while keeping its aspect ratio, e.g. window
                // 1000x800 with crop box 500x200 gives factors 2.0 and 4.0, so both become 2.0.
                heightScalingFactor = widthScalingFactor = Math.min(widthScalingFactor,
                                                                    heightScalingFactor);
            } else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
                // ANISOMORPHIC keeps the separate stretch-to-fill factors. Any other behaviour
                // uses zoomLevel directly.
                widthScalingFactor = heightScalingFactor = zoomLevel;
            }

            // determine scaled width and height of the crop box, not to exceed the window size
            scaledSrcWidth = (int) Math.min(Math.round(cropBoxSize.width * widthScalingFactor),
                                            windowSize.width);
            // Clamped to the window, so the rect never extends past the window edges and the
            // offsets below are never negative.
            scaledSrcHeight = (int) Math.min(Math.round(cropBoxSize.height * heightScalingFactor),
                                             windowSize.height);

            // determine left-top origin point of the overlay Rect
            int left, top;
            if (verticalJustification == VerticalJustification.TOP) {
                top = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                top = windowSize.height - scaledSrcHeight;
            } else {
                // Centre is the default for any justification other than TOP or BOTTOM, e.g. 800 -
                // 400 = 400 gives top 200.
                top = (windowSize.height - scaledSrcHeight) / 2;
            }
            if (horizontalJustification == HorizontalJustification.LEFT) {
                left = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                left = windowSize.width - scaledSrcWidth;
            } else {
                // Centre is the default for any justification other than LEFT or RIGHT.
                left = (windowSize.width - scaledSrcWidth) / 2;
            }
            overlayRect = new Rect(left, top, left + scaledSrcWidth, top + scaledSrcHeight);
        }

        return overlayRect;
    }

    /*
     * Given sizes for the containing window overlay, source crop box image and a viewport
     * Rectangle, with a given scaling behavior, calculates a Rectangle describing how to map
     * a zoomed image section within the named viewport onto the containing overlay window, when
     * the overlay is scaled to a zoom level.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport (Dimension windowSize,
                                                                 Dimension cropBoxSize,
                                                                 Rect viewportRect,
                                                                 ScalingBehavior scalingBehavior,
                                                                 double zoomLevel,
                                                                 VerticalJustification verticalJustification,
                                                                 HorizontalJustification horizontalJustification) {

        // Calculate the scaled destination img size
        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        // This scales by zoomLevel whatever the scaling behaviour, unlike the overlay rect.
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);

        // scaled destination img position within view
        Rect scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
        // calculateOverlayOffset returns null for a null or empty size, in which case an empty
        // rect is returned.
        Point scaledSrcOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, zoomLevel,
                                                       verticalJustification, horizontalJustification);
        if (scaledSrcOffset == null) {
            return new Rect();
        }
        scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);

		// if a viewport is set, check for intersection with the img rect
		// and exclude areas not within the viewport
        if (viewportRect != null && !viewportRect.isEmpty()) {
			// Rect.intersect clips scaledSrcRect in place when they overlap; with no overlap the
			// result is made empty.
			if (!scaledSrcRect.intersect(viewportRect)) {
				scaledSrcRect.setEmpty();
			}
		}

		// reduce srcRect to the image area
        int left = (scaledSrcRect.left >= scaledSrcOffset.x) ? scaledSrcRect.left - scaledSrcOffset.x : scaledSrcRect.left;
        int top =  (scaledSrcRect.top >= scaledSrcOffset.y) ? scaledSrcRect.top - scaledSrcOffset.y : scaledSrcRect.top;
        scaledSrcRect.set (left, top, left + scaledSrcRect.width(), top + scaledSrcRect.height());

		return scaledSrcRect;
	}

    /*
     * Given sizes for the containing window overlay, source crop box image and a given scaling
     * behavior, with vertical and horizontal justification, calculates a Point indicating
     * how much offset needs to be applied to the scaled crop box image to position it when
     * the containing window overlay is scaled to a zoom level.
     */
    private static Point calculateOverlayOffset (Dimension windowSize,
                                                 Dimension cropBoxSize,
                                                 ScalingBehavior scalingBehavior,
                                                 double zoomLevel,
                                                 VerticalJustification vJust,
                                                 HorizontalJustification hJust) {

        // Only the top-left corner of the overlay rect is used as the offset.
        Rect overlayRect = calculateOverlayRect (windowSize,
                                                 cropBoxSize,
                                                 scalingBehavior,
                                                 zoomLevel,
                                                 vJust,
                                                 hJust);
        if (overlayRect == null) {
            return null;
        }
        return new Point(overlayRect.left, overlayRect.top);
    }

    /*
     * Calculates the maximum anchor scaling factor for the named PdfAsset instance - being
     * the scaling factor that fits the whole Pdf page within the maximum allowed bitmap size.
     */
    public static float calculateMaxAnchorScalingFactor (PdfAsset pdfAsset) {
        // With no asset or size, 1.0 means no scaling.
        if (pdfAsset == null || pdfAsset.size.isNull())
            return 1.0f;

        int largerSize = Math.max(pdfAsset.size.width, pdfAsset.size.height);
        // Scales the longer side to MAX_BITMAP_SIZE. A zero-size page must be caught by isNull, or
        // the division yields infinity.
        return (float)BitmapFactory.MAX_BITMAP_SIZE / largerSize;
    }
}
