/*
 * Drives the settings screen under Robolectric. Each test builds SettingsActivity, takes the
 * preference fragment it places in the content view, and finds rows by the resource ids of their
 * key strings. A row counts as shown only if the list's adapter holds that exact preference, and
 * clicks go through the ListView as a tap would. Started activities and services are only recorded
 * on the shadows, never run, so a test that follows a navigation builds the next activity itself
 * from the recorded intent.
 */
package nz.co.synenex.fomo.nelsonmarlb.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.push.PushService;
import nz.co.synenex.fomo.nelsonmarlb.push.RegistrationIntentService;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The settings screen: the drawer opens it, its rows show and change the choices the app acts on
 * (usage tracking, push), and it opens the privacy policy and the acknowledgements.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public AppTestSupport.Reset reset = new AppTestSupport.Reset();

    @Test
    public void theDrawersSettingsItemOpensTheSettingsScreen() {
        final Activity collection = AppTestSupport.launch().get();
        final String settings = collection.getString(R.string.menu_settings);
        // The drawer row is found by its visible label, the same string the settings screen must
        // then show as its title.
        AppTestSupport.drawerRow(collection, settings).performClick();
        AppTestSupport.idle();
        // The click only records the intent on the shadow and does not create the settings
        // activity, so the next step builds it from this intent.
        final Intent opened = shadowOf(collection).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The shipped settings (push on, not a preview) show these rows only.
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        final PreferenceFragment fragment = fragmentOf(activity);
        assertEquals(settings, activity.getTitle().toString());
        // Each expected row must sit at a non-negative position in the shown list; the message is
        // the key's string, so a failure names the row.
        for (int key : new int[] { R.string.pref_track_usage, R.string.pref_push_notification, R.string.pref_privacy_policy,
                R.string.pref_acknowledgement, R.string.pref_version, R.string.pref_build }) {
            assertTrue(activity.getString(key), position(fragment, key) >= 0);
        }
        // These keys must give -1, either because no such preference exists or because the adapter
        // does not list it.
        for (int key : new int[] { R.string.pref_storage_location,
                R.string.pref_metered_download, R.string.pref_service_endpoint, R.string.pref_publication_id }) {
            assertEquals(activity.getString(key), -1, position(fragment, key));
        }
    }

    @Test
    public void itsRowsReadAndChangeTheChoicesTheAppUses() throws Exception {
        // The services come from the same application graph the screen uses, so the asserts below
        // see the state its rows change.
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        final PreferencesService preferences = graph.get(PreferencesService.class);
        final AnalyticsTracker tracker = graph.get(AnalyticsTracker.class);
        final PushService push = graph.get(PushService.class);
        // As the collection view's start sets them: no choice stored, so both are on.
        tracker.setPrivacyStatus(null);
        push.setUserPushOptIn(preferences.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        // Reading the started service also takes it off the shadow's queue, so later checks see
        // only the starts caused by the rows.
        assertNotNull(shadowOf(MainApplication.getApplication()).getNextStartedService());

        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceFragment fragment = fragmentOf(activity);
        final CheckBoxPreference tracking = (CheckBoxPreference) find(fragment, R.string.pref_track_usage);
        final CheckBoxPreference pushRow = (CheckBoxPreference) find(fragment, R.string.pref_push_notification);
        assertTrue(tracking.isChecked());
        assertTrue(pushRow.isChecked());
        // The version and build rows carry their values as summaries, not as titles.
        assertEquals("1.0", find(fragment, R.string.pref_version).getSummary());
        assertEquals("1", find(fragment, R.string.pref_build).getSummary());

        // Opting out reaches the tracker and the analytics library, and outlives the collection
        // view's next start, which reads the stored choice.
        click(fragment, R.string.pref_track_usage);
        assertFalse(tracking.isChecked());
        assertFalse(tracker.isOptedIn());
        // The analytics library's status is polled with waitUntil rather than checked once, since
        // the test does not rely on it changing in the same step as the row.
        AppTestSupport.waitUntil("the opt-out", () -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        // Passing null again, as a fresh start does, must keep the stored opt-out rather than turn
        // tracking back on.
        tracker.setPrivacyStatus(null);
        assertFalse(tracker.isOptedIn());

        // Push: off stops registration and drops the token, and stays off at the next start; on
        // registers again.
        click(fragment, R.string.pref_push_notification);
        assertFalse(push.isUserOptedIn());
        assertNull(push.getGcmToken());
        // Re-applying the stored PUSH_ENABLED_STATUS stands for the next start; the null next
        // service below shows that no registration was started.
        push.setUserPushOptIn(preferences.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        assertFalse(push.isUserOptedIn());
        assertNull(shadowOf(MainApplication.getApplication()).getNextStartedService());
        click(fragment, R.string.pref_push_notification);
        assertTrue(push.isUserOptedIn());
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(MainApplication.getApplication()).getNextStartedService().getComponent().getClassName());

        // The privacy policy opens the settings' URL in the browser.
        click(fragment, R.string.pref_privacy_policy);
        // Read from the settings activity's shadow, because the row starts the browser from that
        // activity.
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(graph.get(SettingsService.class).getString("PrivacyPolicyUrl"), browser.getDataString());
    }

    @Test
    public void acknowledgementsOpen() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(fragmentOf(activity), R.string.pref_acknowledgement);
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcknowledgementActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the recorded intent, so the acknowledgements screen gets whatever extras the
        // settings row put on it.
        final AcknowledgementActivity acknowledgements = Robolectric.buildActivity(AcknowledgementActivity.class, opened).setup().get();
        final ChromeTextView text = (ChromeTextView) acknowledgements.findViewById(R.id.acknowledgement_text);
        assertTrue(text.isShown());
        assertTrue(text.getText().toString().contains("Dagger"));
    }

    private static PreferenceFragment fragmentOf(Activity activity) {
        // Idling first lets the activity's pending fragment work run, so findFragmentById can find
        // the fragment in the content view.
        AppTestSupport.idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference find(PreferenceFragment fragment, int key) {
        // A key with no preference gives null, which position then treats as not shown.
        return fragment.findPreference(fragment.getString(key));
    }

    /** The row's position in the shown list, or -1. */
    private static int position(PreferenceFragment fragment, int key) {
        // Matching is by identity against the adapter's items, so a preference that exists but is
        // not listed also gives -1.
        final ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        final Preference preference = find(fragment, key);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The null check keeps a missing preference from matching a null adapter item.
            if (preference != null && adapter.getItem(i) == preference) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row in the shown list, as the user does. */
    private static void click(PreferenceFragment fragment, int key) {
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        final int position = position(fragment, key);
        // Fails with the key's string as its message when the row is not shown, before any click
        // is attempted.
        assertTrue(fragment.getString(key), position >= 0);
        // A null view still routes through the list's item click handling with the row's position
        // and id, which is the path a real tap takes.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Idling lets the work posted by the click run before the caller checks its effects.
        AppTestSupport.idle();
    }
}
