/*
 * Robolectric tests drive the diagnostics screen and TestService, checking their effects through
 * preferences, posted notifications, the activity title and status texts. setUp fetches the
 * application and its PreferencesService, and the tests read that service to see what the activity
 * and service wrote. Tests that use the screen build TestActivity first, because shownList reads
 * _activity and returns the first view in the fragment container. After a click that swaps content
 * or starts work, a test calls AppTestSupport.idle or waitUntil before it inspects the views.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooController;
import nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo.PeekabooView;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The diagnostics screen: the test settings and TestService's notification of them, the storage
 * browser and a download task.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * JUnit applies this rule around every test method in the class.
     */
    @Rule
    public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

    private MainApplication _app;
    private PreferencesService _preferences;
    /**
     * Assigned only by the tests that build the screen, and shownList needs it set.
     */
    private TestActivity _activity;

    @Before
    public void setUp() {
        _app = MainApplication.getApplication();
        // The assertions read preferences through this object, so they depend on it seeing the
        // values the activity and service write.
        _preferences = _app.getApplicationGraph().get(PreferencesService.class);
    }

    @Test
    public void settingsAreListedToggledAndShownInTheNotification() {
        // setup() takes the activity to resumed, so the settings list is already attached when
        // shownList runs.
        _activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        final ListView list = shownList();
        final ListAdapter adapter = list.getAdapter();
        assertEquals(TestSetting.values().length, adapter.getCount());

        // Rows are looked up by enum ordinal, so each adapter position follows TestSetting's
        // declaration order and shows the constant's name.
        final CheckBox fillScreen = (CheckBox) adapter.getView(TestSetting.FILL_SCREEN.ordinal(), null, list);
        assertEquals("FILL_SCREEN", fillScreen.getText().toString());
        assertFalse(fillScreen.isChecked());
        fillScreen.performClick();
        ((CheckBox) adapter.getView(TestSetting.AUTO_APPLY_UPDATE.ordinal(), null, list)).performClick();
        // The preference keys differ from the enum names: FILL_SCREEN is stored as
        // "EnableArticleFillScreen".
        assertTrue(_preferences.getBoolean("EnableArticleFillScreen", false));
        assertTrue(_preferences.getBoolean("AutoApplyUpdate", false));

        // Each change asks TestService to show the enabled settings; its notification opens this
        // screen.
        final Intent update = shadowOf(_app).getNextStartedService();
        assertEquals(TestService.class.getName(), update.getComponent().getClassName());
        final TestService service = Robolectric.buildService(TestService.class, update).create().startCommand(0, 1).get();
        final Notification notification = notification();
        assertEquals("FILL_SCREEN", notification.extras.getString(Notification.EXTRA_TITLE));
        // Two settings are on, so number is 2, while the title names only FILL_SCREEN.
        assertEquals(2, notification.number);
        assertEquals(TestActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The foreground notification carries the same title as the one posted under the id.
        assertEquals(notification.extras.getString(Notification.EXTRA_TITLE),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // While a setting is on, the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void testServiceActionsSetToggleAndClearSettings() {
        // A single controller reuses one service instance, and each command gets the next startId.
        final ServiceController<TestService> controller = Robolectric.buildService(TestService.class).create();
        // "true" sets, no data toggles, other data clears; with nothing on the service stops itself.
        controller.withIntent(new Intent("ENABLE_PEEKABOO_VIEW").setData(Uri.parse("true"))).startCommand(0, 1);
        assertTrue(_preferences.getBoolean("EnablePeekabooView", false));
        assertEquals("ENABLE_PEEKABOO_VIEW", notification().extras.getString(Notification.EXTRA_TITLE));
        // With no data, the action flips the current value: first on, then off at the next call.
        controller.withIntent(new Intent("DISABLE_CARD_PREFETCH")).startCommand(0, 2);
        assertTrue(_preferences.getBoolean("DisableCardPrefetch", false));
        controller.withIntent(new Intent("DISABLE_CARD_PREFETCH")).startCommand(0, 3);
        assertFalse(_preferences.getBoolean("DisableCardPrefetch", true));
        // An unknown action is only expected not to throw.
        controller.withIntent(new Intent("NO_SUCH_SETTING")).startCommand(0, 4);
        // Any data other than "true", here "off", clears the setting.
        controller.withIntent(new Intent("ENABLE_PEEKABOO_VIEW").setData(Uri.parse("off"))).startCommand(0, 5);
        assertFalse(_preferences.getBoolean("EnablePeekabooView", true));
        // A newly created instance is only created, not started, and still reports that it stopped
        // itself once this test's settings are cleared.
        assertTrue(shadowOf(Robolectric.buildService(TestService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void peekabooViewsAreBuiltOnAContextAndFollowAnOperation() {
        // These anonymous subclasses only show that construction on the application context, and
        // attaching and detaching an operation, do not throw.
        new PeekabooController(_app) { };
        final PeekabooView view = new PeekabooView(_app) { };
        view.setOperation(new Operation<OperationProgress>(false) {
            @Override
            protected void doWork() {
            }
        });
        view.setOperation(null);
    }

    @Test
    public void storageBrowserOpensFolders() throws Exception {
        final File folder = new File(Environment.getExternalStorageDirectory(), "push-test-folder");
        // mkdirs returns false when the folder already exists, so isDirectory accepts one left
        // from an earlier run.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "note.txt"))) {
            // Five bytes, which the listing below shows as "(5 bytes)".
            out.write("hello".getBytes("UTF-8"));
        }
        _activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        _activity.findViewById(R.id.test_storage_button).performClick();
        // Idling lets the fragment swap finish, so shownList returns the browser list and not the
        // settings list.
        AppTestSupport.idle();

        final ListView list = shownList();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), _activity.getTitle().toString());
        final List<String> root = items(list);
        // ".." always takes position 0, so the folder, listed with a trailing "/", must be at a
        // later position.
        assertEquals("..", root.get(0));
        final int position = root.indexOf("push-test-folder/");
        assertTrue(root.toString(), position > 0);

        // Clicking the folder's row opens it: the title becomes its path and the list holds ".."
        // plus the file.
        list.performItemClick(null, position, position);
        assertEquals(folder.getAbsolutePath(), _activity.getTitle().toString());
        assertEquals(List.of("..", "note.txt (5 bytes)"), items(list));
    }

    @Test
    public void downloadTaskFetchesAFileAndRefusesABadUrl() throws Exception {
        // startServer returns the base URL of a local server that the download paths are appended
        // to.
        final String base = AppTestSupport.startServer();
        _activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        _activity.findViewById(R.id.test_download_button).performClick();
        AppTestSupport.idle();
        final TextView url = (TextView) _activity.findViewById(R.id.test_download_url);
        final TextView status = (TextView) _activity.findViewById(R.id.test_download_status);

        url.setText("not a url");
        _activity.findViewById(R.id.test_download_start).performClick();
        AppTestSupport.idle();
        // A malformed URL is refused at once, and no download is attempted.
        assertEquals(_app.getString(R.string.test_download_bad_url), status.getText().toString());

        url.setText(base + "/privacy");
        _activity.findViewById(R.id.test_download_start).performClick();
        // The expected target is the cache's TestDownloads folder, named after the URL's last path
        // segment.
        final File file = new File(new File(_activity.getCacheDir(), "TestDownloads"), "privacy");
        // The download runs off the main thread, so the test polls the status text, not idle.
        AppTestSupport.waitUntil("the download", () -> status.getText().toString().startsWith("Succeeded"));
        assertTrue(file.length() > 0);
        // The status format takes three arguments in order: the result word, the absolute path and
        // the byte count.
        assertEquals(_app.getString(R.string.test_download_done, "Succeeded", file.getAbsolutePath(), file.length()),
                status.getText().toString());

        // A missing file ends the task as failed.
        url.setText(base + "/push/no-such-file");
        _activity.findViewById(R.id.test_download_start).performClick();
        AppTestSupport.waitUntil("the failure", () -> status.getText().toString().startsWith("Failed"));
        // A failed download leaves no file behind in the download folder.
        assertFalse(new File(file.getParentFile(), "no-such-file").exists());
    }

    @Test
    public void theDrawersTestActivityRowOpensTheTestSettings() {
        final Activity collection = AppTestSupport.launch().get();
        AppTestSupport.tap(collection, AppTestSupport.drawerRow(collection, "Test Activity"));

        // Under Robolectric the tap only records the intent, so the test builds TestActivity from
        // it to check the intent opens the settings list.
        final Intent opened = shadowOf(collection).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), opened.getComponent().getClassName());
        _activity = Robolectric.buildActivity(TestActivity.class, opened).setup().get();
        assertEquals(TestSetting.values().length, shownList().getAdapter().getCount());
    }

    @Test
    public void showBrowseEntityVersionPutsTheVersionAfterACardsTitle() {
        _activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        final ListView list = shownList();
        // Clicking the row turns the setting on before the collection screen is launched, so the
        // cards load with it set.
        list.getAdapter().getView(TestSetting.SHOW_BROWSE_ENTITY_VERSION.ordinal(), null, list).performClick();

        final Activity collection = AppTestSupport.launch().get();
        AppTestSupport.waitForCards(collection);
        final List<String> texts = AppTestSupport.visibleTexts(collection.getWindow().getDecorView());
        // The pattern needs the card title, a space and digits in parentheses, for example
        // "Harbour at dawn (3)".
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("Harbour at dawn \\(\\d+\\)")));
    }

    private ListView shownList() {
        // The container holds whichever list the current fragment shows, either the settings or
        // the storage browser.
        return (ListView) ((ViewGroup) _activity.findViewById(R.id.test_fragment_container)).getChildAt(0);
    }

    private static List<String> items(ListView list) {
        final List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns a null item into "null" rather than throwing.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private Notification notification() {
        // Reads the notification posted under the id that TestService uses; any other id would
        // give nothing.
        return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7357);
    }
}
