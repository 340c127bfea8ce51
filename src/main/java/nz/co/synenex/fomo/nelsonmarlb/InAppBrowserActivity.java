package nz.co.synenex.fomo.nelsonmarlb;

import android.os.Bundle;

import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment;

/**
 * Shows the page named by its intent's data in the in-app browser.
 */
public class InAppBrowserActivity extends DpsActivity {

	/**
	 * Injected at construction, before any lifecycle call, so the application graph must already
	 * exist by then.
	 */
	public InAppBrowserActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			// The intent's data is the page to open.
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, InAppBrowserFragment.newInstance(getIntent().getData(), null))
					.commit();
		}
	}
}
