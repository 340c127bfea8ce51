package nz.co.synenex.fomo.nelsonmarlb.utils;

/**
 * Unboxes nullable descriptor values, turning null into the primitive default (false, 0, 0f).
 */
public class PrimitiveUtils {

    private PrimitiveUtils() {
    }

    /**
     * Null gives false instead of the NullPointerException that unboxing would throw.
     */
    public static boolean safeAssign(final Boolean value) {
        return value != null && value;
    }

    public static int safeAssign(final Integer value) {
        // Null gives 0; any other value is returned as it is.
        return value == null ? 0 : value;
    }

    public static float safeAssign(final Float value) {
        return value == null ? 0f : value;
    }
}
