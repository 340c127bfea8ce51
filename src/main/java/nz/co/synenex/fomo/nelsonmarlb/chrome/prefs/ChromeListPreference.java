/*
 * A ListPreference that keeps the style and FontUtils it is given and applies them to its row each
 * time the list binds it. ChromePreference.bindStyle does the styling with the plain font type.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeView;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * A list settings row styled from the chrome style. The choice dialog keeps the stock look.
 */
public class ChromeListPreference extends ListPreference implements ChromeView {

    /**
     * Null until setCustomStyle runs; binding with a null style leaves the stock look.
     */
    private ChromeStyleDescriptor _styleDescriptor = null;
    private FontUtils _fontUtils = null;

    public ChromeListPreference(Context context) {
        super(context);
    }

    public ChromeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
        // notifyChanged triggers a rebind, so an already visible row picks up the new style.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The style is applied after super.onBindView has filled the title and summary, so it
        // overrides their stock colours and faces.
        ChromePreference.bindStyle(view, ChromeTextView.TYPE_NORMAL, _styleDescriptor, _fontUtils);
    }
}
