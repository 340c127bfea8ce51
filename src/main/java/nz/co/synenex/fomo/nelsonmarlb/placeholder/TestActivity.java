package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.R;

/**
 * The diagnostics screen, opened from the drawer's test item and from TestService's notification.
 * Three buttons switch between the test settings, the storage browser and the download task test;
 * the settings show first.
 */
public class TestActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        setTitle(R.string.test_title);

        findViewById(R.id.test_settings_button).setOnClickListener(this);
        findViewById(R.id.test_storage_button).setOnClickListener(this);
        findViewById(R.id.test_download_button).setOnClickListener(this);

        // After a configuration change the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showFragment(new TestSettingsFragment());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.test_settings_button) {
            // Each click builds a new fragment, even for the one already shown, so its state
            // starts over.
            showFragment(new TestSettingsFragment());
        } else if (id == R.id.test_storage_button) {
            showFragment(new SdcardBrowserFragment());
        } else if (id == R.id.test_download_button) {
            showFragment(new TestDpsDownloadTaskFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // The title is set again on every switch, so a title set by the previous fragment does not
        // remain.
        setTitle(R.string.test_title);
        // Not added to the back stack, so Back leaves the screen instead of returning to the
        // previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.test_fragment_container, fragment)
                .commit();
    }
}
