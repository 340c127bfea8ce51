package nz.co.synenex.fomo.nelsonmarlb.library.settings;

import android.os.Bundle;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

/**
 * The settings screen, opened from the drawer. It shows SettingsFragment, which opens the
 * StorageSelectorFragment dialog through this activity's fragment manager.
 */
public class SettingsActivity extends DpsActivity {

	/**
	 * Injects the fields DpsActivity uses.
	 */
	public SettingsActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_settings);

		// After a configuration change the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			// No layout is set; the fragment takes the activity's whole content view.
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
