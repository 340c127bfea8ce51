/*
 * Builds ARGB color ints from color strings parsed by Color.parseColor, either replacing or
 * keeping the alpha; double alphas are clamped to 0..1 and scaled to 0..255.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color, double alpha) {
        // Scaling truncates: 0.5 gives 127, and 1.7 clamps to 1.0, giving 255.
        int corrected_alpha = (int)(Math.max(Math.min(alpha,1.0),0.0) * 255.0);
        return parseColor(color,corrected_alpha);
    }

    public static int parseColor(String color, int alpha) {
        int opaque_color = Color.parseColor(color);
        return Color.argb(alpha,Color.red(opaque_color),Color.green(opaque_color),Color.blue(opaque_color));
    }

    public static int setColor(int existingColor, String color) {
        // Keeps the existing alpha, e.g. 0x80FF0000 with "#00FF00" gives 0x8000FF00.
        return parseColor(color, Color.alpha(existingColor));
    }

    public static int setAlpha(int existingColor, double alpha) {
        int corrected_alpha = (int)(Math.max(Math.min(alpha,1.0),0.0) * 255.0);
        return Color.argb(corrected_alpha,Color.red(existingColor),Color.green(existingColor),Color.blue(existingColor));
    }


}
