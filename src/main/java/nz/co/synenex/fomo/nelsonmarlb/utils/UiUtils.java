/*
 * Converts dimension strings such as "12dp" or "50%" to whole pixels using display metrics, and
 * provides static view helpers for hit testing, visibility, invalidation and viewport clipping.
 * Parsing splits the number and the unit with a regex, maps the unit through DimensionUnit.parse
 * and lets dimensionToPixels choose the conversion formula.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.VisibilityOverrider;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Some useful UI utilities
 */
public final class UiUtils {
    /**
     * Group 1 is the optionally negative number and group 3 the unit letters or "%", with
     * surrounding spaces allowed; e.g. " 12.5 dp " gives "12.5" and "dp".
     */
    public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)*)\\s*([a-zA-Z%]+)\\s*$");

    public enum DimensionUnit {
        PX,
        DIP,
        DP,
        SP,
        PT,
        IN,
        MM,
        PERC;

        @SuppressLint("DefaultLocale")
        public static DimensionUnit parse(String unit) {
            String lc = unit.toLowerCase();
            return lc.equals("px")  ? PX :
                   lc.equals("dip") ? DIP :
                   lc.equals("dp")  ? DP :
                   lc.equals("sp")  ? SP :
                   lc.equals("pt")  ? PT :
                   lc.equals("in")  ? IN :
                   lc.equals("mm")  ? MM :
                   lc.equals("%")   ? PERC : null;
        }
    }

    /**
     * Absolute form: null input, a string the pattern rejects, an unknown unit or "%" all return
     * defValue, the last one logged as an error. Negative numbers are clamped to 0, e.g. "-4px"
     * gives 0.
     */
    public static int dimensionalStringToPx(String dimension, int defValue, DisplayMetrics metrics) {
        if (dimension != null) {
            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
            if (matcher.matches()) {
                final float   scalar = Math.max(0, Float.valueOf(matcher.group(1)));
                final String  unitStr = matcher.group(3).toLowerCase();
                final DimensionUnit unit = DimensionUnit.parse(unitStr);
                if (unit != null) {
                    if (unit.equals(DimensionUnit.PERC)) {
                        DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
                    } else {
                        defValue = dimensionToPixels(metrics, scalar, unit, 0);
                    }
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimension);
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimension);
            }
        }
        return defValue;
    }

    /**
     * Relative form: "%" is taken of inputValue, e.g. "50%" with inputValue 300 gives 150; the
     * other units ignore inputValue. Failures return defValue, and negatives clamp to 0.
     */
    public static int dimensionalStringToPx(String dimension, int defValue, int inputValue, DisplayMetrics metrics) {
        if (dimension != null) {
            Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
            if (matcher.matches()) {
                final float   scalar = Math.max(0, Float.valueOf(matcher.group(1)));
                final String  unitStr = matcher.group(3).toLowerCase();
                final DimensionUnit unit = DimensionUnit.parse(unitStr);
                if (unit != null) {
                    defValue = dimensionToPixels(metrics, scalar, unit, inputValue);
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimension);
                }
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimension);
            }
        }
        return defValue;
    }

    public static int dimensionToPixels(DisplayMetrics metrics, float scalar, DimensionUnit unit, int inputValue) {
        int dimensionValue;
        switch (unit) {
            case PX:
                dimensionValue = Math.round(scalar);
                break;
            case DIP:
            case DP:
            // PT is converted with the same formula as dp.
            case PT:
                dimensionValue = dpToPx(metrics, scalar);
                break;
            case SP:
                dimensionValue = spToPx(metrics, scalar);
                break;
            case IN:
                dimensionValue = inToPx(metrics, scalar);
                break;
            case MM:
                dimensionValue = mmToPx(metrics, scalar);
                break;
            case PERC:
                // Truncates toward zero, e.g. 33.3% of 10 is 3.33, which gives 3.
                dimensionValue = (int)(scalar / 100d * inputValue);
                break;
            default:
                dimensionValue = 0;
        }
        return dimensionValue;
    }

    public static int dpToPx(DisplayMetrics metrics, float dp) {
        // Uses the physical horizontal dpi over 160 rather than the metrics' density, e.g. xdpi
        // 320 and 10 dp give 20 px.
        final float densityMultiplier = metrics.xdpi / 160.0f;
        return Math.round(densityMultiplier * dp);
    }

    public static int inToPx(DisplayMetrics metrics, float in) {
        // Pixels per inch equal xdpi, e.g. xdpi 320 and 0.5 in give 160 px.
        final float densityMultiplier = metrics.xdpi;
        return Math.round(densityMultiplier * in);
    }

    public static int mmToPx(DisplayMetrics metrics, float mm) {
        // 25.4 millimetres per inch
        final float densityMultiplier = (float) (metrics.xdpi / 25.4);
        // E.g. xdpi 254 gives 10 px per mm, so 3 mm gives 30 px.
        return Math.round(densityMultiplier * mm);
    }

    public static int spToPx(DisplayMetrics metrics, float sp) {
        // scaledDensity includes the user's font scale, so sp sizes follow the text size setting.
        final float densityMultiplier = metrics.scaledDensity;
        return Math.round(densityMultiplier * sp);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view) {
        // From JELLY_BEAN on, the redraw is posted for the next animation frame; older versions
        // use a plain posted invalidate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Compares screen coordinates, truncated to int, with the view's on-screen bounds;
     * Rect.contains counts the left and top edges as inside and the right and bottom edges as
     * outside.
     */
    public static boolean childViewHitTest(View childView, final float screenX, final float screenY) {
        // Perform hit test for child
        Rect viewRect = new Rect();
        final int[] location = new int[2];
        childView.getLocationOnScreen(location);
        final int left = location[0];
        final int right = left + childView.getWidth();
        final int top = location[1];
        final int bottom = top + childView.getHeight();
        viewRect.set(left, top, right, bottom);
        return viewRect.contains((int)screenX, (int)screenY);
    }

    public static boolean childViewVisibilityTest(View childView) {
        // The child view must be VISIBLE, or act as visible through VisibilityOverrider
        return (childView.getVisibility() == View.VISIBLE ||
          (childView instanceof VisibilityOverrider && ((VisibilityOverrider)childView).actingVisible()));
    }

    /**
     * Writes into childViewport the part of childRect visible inside parentViewportRect, expressed
     * in the child's own coordinates. E.g. child (100,50,300,250) and parent viewport
     * (0,0,200,200) intersect in (100,50,200,200), which the offset turns into (0,0,100,150). A
     * null parent viewport or no overlap gives an empty rect.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewportRect, Rect childViewport) {
        // Check for passed in viewport
        if (childViewport == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        } else if (parentViewportRect == null) {
            childViewport.set(0, 0, 0, 0);
            return;
        }

        // Calculate the child viewport rect from the intersection of the child rect and the
        // parent viewport rect
        boolean setIntersect = childViewport.setIntersect(parentViewportRect, childRect);
        if (setIntersect) {
            // Offset child rect by child's top/left position
            final int dx = -childRect.left;
            final int dy = -childRect.top;
            childViewport.offset(dx, dy);
        } else {
            // setIntersect leaves childViewport unchanged when the rects do not overlap, so it is
            // reset here explicitly.
            childViewport.set(0, 0, 0, 0);
        }
    }
}
