package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.Toast;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.utils.ColorUtils;

/**
 * Toast in the app style. Without a style it is the stock text toast; with one, the text sits in a
 * ChromeTextView with the style's font on the style's background colour and opacity.
 */
public class ChromeToast {

    /**
     * Must run on the UI thread. duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void show(Context context, String text, int duration, ChromeCustomization chromeCustomization) {
        // Without an app style the theme has no say, and the stock toast is shown.
        ChromeStyleDescriptor ccsd = chromeCustomization.getStyleDescriptorFor(ChromeViewType.APP_STYLE);
        if (ccsd == null) {
            Toast.makeText(context, text, duration).show();
            return;
        }

        ChromeTextView textView = new ChromeTextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.chrome_toast_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        // Set before the style, so applyStyle records it as the default. A style without a font
        // colour keeps it, and a font opacity alone fades it.
        textView.setTextColor(ContextCompat.getColor(context, R.color.chrome_toast_text));
        textView.setText(text);
        textView.setCustomStyle(ccsd, chromeCustomization.getFontUtils());

        // The opacity applies to either the style's colour or the resource fallback.
        int background = ccsd.backgroundColor != null ? ccsd.backgroundColor : ContextCompat.getColor(context, R.color.chrome_toast_background);
        if (ccsd.backgroundOpacity != null) {
            background = ColorUtils.setAlpha(background, ccsd.backgroundOpacity);
        }
        textView.setBackgroundColor(background);

        Toast toast = new Toast(context);
        toast.setView(textView);
        toast.setDuration(duration);
        toast.show();
    }
}
