package nz.co.synenex.fomo.nelsonmarlb.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.adobe.mobile.Config;
import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.server.StandInServer;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * Push: registration hands the install's token to the publication's push endpoint, and a message
 * shows a notification that opens the app. The shipped settings have PushEnabled on; the code makes
 * that setting the gate (the user's choice only counts inside it), so the test of the gate turns
 * the setting off in the app's own settings service before push starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

    private MainApplication _app;
    private ObjectGraph _graph;
    private StandInServer _server;

    @Before
    public void setUp() throws Exception {
        // Started once and reused by every test.
        _server = StandInServer.ensureStarted();
        _app = MainApplication.getApplication();
        _graph = _app.getApplicationGraph();
    }

    @Test
    public void theStartRegistersTheTokenWithThePushEndpoint() throws Exception {
        // The shipped app: the collection view's start asks push to register; with no stored choice
        // the setting decides, so the registration service is started.
        AppTestSupport.launch();
        // Registration needs the publication's push link, so the test waits until the publication
        // is no longer a shell.
        AppTestSupport.waitUntil("the publication", () -> !MainApplication.getPublication().getCurrent().isShell());
        Robolectric.buildService(RegistrationIntentService.class, nextStarted(RegistrationIntentService.class))
                .create().startCommand(0, 1);

        final PushService push = _graph.get(PushService.class);
        // Both must hold: the token is stored locally and the server has recorded a device under
        // it.
        AppTestSupport.waitUntil("the registration", () -> push.getGcmToken() != null
                && _server.getPushDevices().containsKey(push.getGcmToken()));
        final String token = push.getGcmToken();
        final Map<String, String> device = _server.getPushDevices().get(token);
        assertEquals("sample-publication", device.get("project"));
        assertEquals(_app.getString(R.string.gcm_defaultSenderId), device.get("androidProjectNumber"));
        assertEquals(_graph.get(SettingsService.class).getSegmentName(), device.get("deviceSegment"));
        // The screen measured from the current activity, as width by height, for example
        // "1080x1920".
        assertTrue(device.get("deviceDimension").matches("\\d+x\\d+"));

        // The completion broadcast reaches PushService; analytics gets the token as push id.
        AppTestSupport.waitUntil("the completion", () -> PreferenceManager.getDefaultSharedPreferences(_app)
                .getBoolean("pushTokenSentToServer", false) && token.equals(Config.getPushIdentifier()));
        // Once registered, the same choice again starts no second registration.
        while (nextStarted(RegistrationIntentService.class) != null) {
            // starts from before the registration completed
        }
        // Starts queued before the registration completed have been drained, so any start now
        // would be a second registration.
        push.setUserPushOptIn(true);
        assertNull(nextStarted(RegistrationIntentService.class));
    }

    @Test
    public void aMessageShowsANotificationThatOpensTheApp() throws Exception {
        // With the shipped setting on, this stored opt-in lets a message show a notification.
        _graph.get(PreferencesService.class).setBoolean(PreferencesService.PUSH_ENABLED_STATUS, true);

        deliver("Harbour lights tonight");
        // The first notification is expected under id 0.
        final Notification notification = notificationManager().getNotification(0);
        assertEquals("Harbour lights tonight", notification.extras.getString(Notification.EXTRA_TEXT));
        final Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppTestSupport.launcherActivityClass().getName(), opens.getComponent().getClassName());
        assertEquals(DpsGcmListenerService.PUSH, opens.getStringExtra(DpsGcmListenerService.INTENT_SOURCE));
        assertEquals("Harbour lights tonight", opens.getStringExtra("message"));
    }

    @Test
    public void theSettingGatesPushAndTheUserCanOptOut() throws Exception {
        // Turned off before PushService is first taken from the graph, so push starts with the
        // gate already closed.
        turnOffPushSetting();
        final PushService push = _graph.get(PushService.class);
        final PreferencesService preferences = _graph.get(PreferencesService.class);

        // PushEnabled false: not opted in, nothing registers, messages are logged but show nothing.
        assertFalse(push.isUserOptedIn());
        assertNull(nextStarted(RegistrationIntentService.class));
        deliver("Not shown");
        assertTrue(notificationManager().getAllNotifications().isEmpty());

        // A stored opt-in starts the registration service, which does nothing while the setting
        // is off.
        preferences.setBoolean(PreferencesService.PUSH_ENABLED_STATUS, true);
        push.setUserPushOptIn(true);
        final Intent registration = nextStarted(RegistrationIntentService.class);
        // Runs the registration work directly on the test thread, so the checks below see its
        // result.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        assertNull(push.getGcmToken());
        // contains() rather than getBoolean(): neither true nor false may have been written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(_app).contains("pushTokenSentToServer"));

        // Registration fails without the publication's push link, and without a current activity
        // to measure the screen.
        assertFalse(push.registerAppWithRps("push-test-token", "100000000000"));
        loadPublication();
        assertFalse(push.registerAppWithRps("push-test-token", "100000000000"));
        // Neither failed attempt reached the server.
        assertFalse(_server.getPushDevices().containsKey("push-test-token"));

        // Opting out stops the registration and clears the token.
        push.setGcmToken("push-test-token");
        push.setUserPushOptIn(false);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(_app).getNextStoppedService().getComponent().getClassName());
        assertNull(push.getGcmToken());
        assertFalse(push.isUserOptedIn());
    }

    private void deliver(String message) {
        final Bundle data = new Bundle();
        data.putString("message", message);
        Robolectric.buildService(DpsGcmListenerService.class,
                GcmListenerService.messageIntent(_app, DpsGcmListenerService.class, "/topics/global", data))
                .create().startCommand(0, 1);
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The next started service of the given class, skipping others; null when there is none.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(_app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void turnOffPushSetting() throws Exception {
        // Reflection on the private _settings field; renaming that field makes this throw
        // NoSuchFieldException.
        final Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        ((Map<String, Object>) settings.get(_graph.get(SettingsService.class))).put("PushEnabled", "false");
    }

    private static void loadPublication() throws Exception {
        final Operation<?> op = MainApplication.getPublication().getCurrent().refresh();
        op.waitForCompletion();
        // On failure, the message shows the operation's throwable.
        assertEquals(String.valueOf(op.getThrowable()), OperationState.COMPLETED, op.getState());
    }
}
