/*
 * Shows the acknowledgements screen. The constructor injects the chrome customization, and
 * onCreate then inflates the layout and registers its container and text view under the settings
 * view type, so both take the settings styling.
 */
package nz.co.synenex.fomo.nelsonmarlb.library.settings;

import android.os.Bundle;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

/**
 * Lists the third-party software the app is built on and its licences, in the settings style.
 */
public class AcknowledgementActivity extends DpsActivity {

	@Inject
	ChromeCustomization _chromeCustomization;

	public AcknowledgementActivity() {
		// Injecting here sets _chromeCustomization before onCreate uses it, so the application
		// graph must already exist when the activity is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.acknowledgement_title);
		setContentView(R.layout.acknowledgement);

		_chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, findViewById(R.id.acknowledgement_container));
		// The cast requires acknowledgement_text in the layout to be a ChromeTextView; any other
		// view type makes onCreate throw ClassCastException.
		_chromeCustomization.registerViews(ChromeViewType.SETTINGS, (ChromeTextView) findViewById(R.id.acknowledgement_text));
	}
}
