/*
 * Tests ProofingService from the outside: each test signs in through the identity service's shared
 * instance, starts the service with an enable intent through Robolectric's ServiceController,
 * finds the port it registered with the shadow NsdManager, and talks to it over loopback sockets.
 * The foreground notification's content intent is replayed to check which screens it leads to. A
 * disable intent must unregister the announcement, close the listening socket and make the service
 * stop itself. The second test checks that the preflight screens themselves queue the enable and
 * disable intents, which Robolectric records on the application instead of delivering, so the test
 * passes them to the service by hand.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightProfileActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The proofing listener: ProofingService announces a socket on the network, answers a proofing
 * client's commands on it, and its notification opens the preflight content; the screens of a
 * signed-in preflight user keep it running.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofingServiceTest {

    @Rule
    public AppTestSupport.Reset reset = new AppTestSupport.Reset();

    @Test
    public void answersAProofingClientAndOpensTheLastProject() throws Exception {
        AppTestSupport.startServer();
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        AdobeAuthIdentityManagementService.getSharedInstance().signIn("eddie", "proof-sheet");
        // The preference the drawer reads when it reopens a project; it comes back as the
        // PreflightPublication extra on the CollectionActivity intent.
        graph.get(PreferencesService.class).setString("PreflightPublication", "sample-publication");

        // startCommand(0, 1) passes no flags and start id 1; the disable command later uses start
        // id 2 on the same controller, so it reaches the same service instance.
        final ServiceController<ProofingService> controller =
                Robolectric.buildService(ProofingService.class, new Intent("dps.action.ENABLE_PROOFING")).create().startCommand(0, 1);
        final ProofingService service = controller.get();

        // Announced by mDNS with the port it listens on.
        final int port = announcedPort(service);

        // One command per connection: the signed-in account, the device's name; nothing else.
        assertEquals("u-eddie", ask(port, "getAccount"));
        assertEquals(graph.get(DeviceUtils.class).getDeviceReadableName(), ask(port, "getDeviceName"));
        // readLine gives null when the service closes the connection without writing a line, so an
        // unknown command gets no answer.
        assertNull(ask(port, "getPassword"));

        // The ongoing notification opens the projects, which reopen the last opened project.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent unwraps the PendingIntent, so the same intent can be replayed to build
        // ProofingActivity twice.
        final Intent proofing = shadowOf(notification.contentIntent).getSavedIntent();
        final ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class, proofing).create().get();
        // Robolectric records started activities instead of opening them, so each step builds the
        // next activity from the recorded intent.
        final Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), projects.getComponent().getClassName());
        final PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class, projects).setup().get();
        final Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample-publication", open.getStringExtra("PreflightPublication"));

        // Signed out, it opens the sign-in screen instead.
        AdobeAuthIdentityManagementService.getSharedInstance().signOut();
        // The same proofing intent after sign-out; only the sign-in state differs.
        final ProofingActivity signedOut = Robolectric.buildActivity(ProofingActivity.class, proofing).create().get();
        assertEquals(PreflightLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // Disabling proofing withdraws the announcement, closes the socket and stops the service.
        controller.withIntent(new Intent("dps.action.DISABLE_PROOFING")).startCommand(0, 2);
        // Null means no registration listener is kept any more for the announced service.
        assertNull(nsd(service).getRegistrationListener(announced()));
        // A connection that succeeds means the socket still listens, so the check returns false
        // and keeps waiting; an IOException means it has closed.
        AppTestSupport.waitUntil("the socket to close", () -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSignedInPreflightUsersScreensRunProofingUntilSignOut() throws Exception {
        AppTestSupport.startServer();
        final MainApplication app = MainApplication.getApplication();
        AdobeAuthIdentityManagementService.getSharedInstance().signIn("eddie", "proof-sheet");

        // The projects screen starts the service, which answers on the socket it announces.
        final ActivityController<PreflightDrawerActivity> projects = Robolectric.buildActivity(PreflightDrawerActivity.class).setup();
        // getNextStartedService takes the oldest recorded service intent off the queue, so each
        // call sees the next one.
        final Intent enable = shadowOf(app).getNextStartedService();
        assertEquals("dps.action.ENABLE_PROOFING", enable.getAction());
        // The recorded intent is delivered by hand; an answer on the announced socket shows the
        // service is listening.
        final ServiceController<ProofingService> controller = Robolectric.buildService(ProofingService.class, enable).create().startCommand(0, 1);
        assertEquals(app.getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName(), ask(announcedPort(controller.get()), "getDeviceName"));

        // It keeps running on the profile screen, and stops when that screen goes after sign-out.
        final ActivityController<PreflightProfileActivity> profile = Robolectric.buildActivity(PreflightProfileActivity.class).setup();
        // Leaving the projects screen while the profile screen is shown must not send any service
        // intent.
        projects.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        profile.get().findViewById(R.id.sign_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // After sign-out, the projects screen is restarted and the profile screen stopped; only
        // then is the disable intent sent, and only once, as the null check after it confirms.
        projects.restart();
        profile.pause().stop();
        final Intent disable = shadowOf(app).getNextStartedService();
        assertEquals("dps.action.DISABLE_PROOFING", disable.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        controller.withIntent(disable).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** The service the proofing listener announces by mDNS. */
    private static NsdServiceInfo announced() {
        // Only name and type are set; this info is the key for looking up the listener the service
        // registered.
        final NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName("DPS Preflight");
        announced.setServiceType("_http._tcp.");
        return announced;
    }

    private static ShadowNsdManager nsd(ProofingService service) {
        return shadowOf((NsdManager) service.getSystemService(Context.NSD_SERVICE));
    }

    /** The port the service announces by mDNS. */
    private static int announcedPort(ProofingService service) {
        // Two lookups: the listener registered for announced(), then the service info registered
        // with that listener, whose port is the one the service listens on.
        return nsd(service).getRegisteredServiceInfo(nsd(service).getRegistrationListener(announced())).getPort();
    }

    /** Sends one command line on a new loopback connection; the answer line, null for none. */
    private static String ask(int port, String command) throws Exception {
        // A new connection for each command, as the service answers one per connection; the read
        // timeout makes a silent service end the read with an exception instead of hanging.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout((int) AppTestSupport.TIMEOUT_MS);
            new PrintWriter(socket.getOutputStream(), true).println(command);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
