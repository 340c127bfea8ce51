/*
 * Builds a debug screen whose rows come straight from TestSetting.values(), each row a check box
 * whose state is read from PreferencesService under the setting's name. A change to a check box
 * goes through the adapter's listener into setTestSetting, which is the only place the flags are
 * written. Both services are injected in the constructor, so they are ready before any view is
 * made.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.content.MemoryManager;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * Lists every TestSetting with a check box showing its stored flag. Checking or unchecking one
 * stores the flag and refreshes TestService's notification, which lists the enabled settings.
 */
public class TestSettingsFragment extends Fragment {

    /**
     * Filled by the inject call in the constructor, not by the caller; null until that call has
     * run.
     */
    @Inject PreferencesService _preferencesService;
    @Inject MemoryManager _memoryManager;

    /**
     * The fragment injects itself, so MainApplication's graph must exist before any instance is
     * made, including one the system recreates through this no-argument constructor.
     */
    public TestSettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs a ListView at the root of fragment_test_settings; attachToRoot is false
        // because the fragment manager adds the returned view itself.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_test_settings, container, false);
        listView.setAdapter(new TestSettingsAdapter(inflater));
        // Rows react only through their check boxes; this listener does nothing with a click.
        listView.setOnItemClickListener(new IgnoreItemClicks(this));
        return listView;
    }

    /**
     * The flag is written before the notification refresh, so anything that reads the preferences
     * during that refresh sees the new value; only SIMULATE_LOW_MEMORY_CONDITION also changes
     * MemoryManager.
     */
    void setTestSetting(TestSetting testSetting, boolean enabled) {
        _preferencesService.setBoolean(testSetting.name, enabled);
        if (testSetting == TestSetting.SIMULATE_LOW_MEMORY_CONDITION) {
            _memoryManager.simulateLowMemoryCondition(enabled);
        }
        TestService.updateTestServiceNotification();
    }

    private class TestSettingsAdapter extends ArrayAdapter<TestSetting> implements CompoundButton.OnCheckedChangeListener {
        private final LayoutInflater _inflater;

        TestSettingsAdapter(LayoutInflater inflater) {
            // Resource id 0 is passed because getView inflates every row itself; the items are the
            // enum values in declaration order, so a row's position equals its setting's ordinal.
            super(inflater.getContext(), 0, TestSetting.values());
            _inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only test_setting_item rows are ever handed back
            // here, so the cast holds.
            CheckBox checkBox = (CheckBox) (convertView != null ? convertView : _inflater.inflate(R.layout.test_setting_item, parent, false));
            TestSetting testSetting = getItem(position);
            // The listener is dropped while a recycled row is set, so setting it stores nothing.
            checkBox.setOnCheckedChangeListener(null);
            // onCheckedChanged receives only the button, so the tag is how it finds the setting.
            checkBox.setTag(testSetting);
            checkBox.setText(testSetting.toString());
            // A setting that was never stored shows as unchecked.
            checkBox.setChecked(_preferencesService.getBoolean(testSetting.name, false));
            checkBox.setOnCheckedChangeListener(this);
            return checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Fires only for changes made after getView has put this listener back, so filling a
            // row never writes a preference.
            setTestSetting((TestSetting) buttonView.getTag(), isChecked);
        }
    }

    private static class IgnoreItemClicks implements AdapterView.OnItemClickListener {
        /**
         * Holds the enclosing fragment, keeping it reachable as long as this listener is registered.
         */
        final TestSettingsFragment fragment;

        IgnoreItemClicks(TestSettingsFragment testsettingsfragment) {
            super();
            fragment = testsettingsfragment;
        }

        /**
         * Item clicks are accepted and ignored.
         */
        public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        }
    }
}
