package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.view.View;
import android.widget.AdapterView;

class TestSettingsFragment$1
	implements AdapterView.OnItemClickListener
{
	/**
	 * Holds the enclosing fragment, keeping it reachable as long as this listener is registered.
	 */
	final TestSettingsFragment fragment;

	TestSettingsFragment$1(TestSettingsFragment testsettingsfragment)
	{
		super();
fragment = testsettingsfragment;

	}

	/**
	 * Item clicks are accepted and ignored.
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
	{
	}
}
