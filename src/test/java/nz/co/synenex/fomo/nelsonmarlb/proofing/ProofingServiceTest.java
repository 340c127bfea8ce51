package nz.co.synenex.fomo.nelsonmarlb.proofing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;

import java.io.BufferedReader;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightDrawerActivity;
import nz.co.synenex.fomo.nelsonmarlb.preflightview.PreflightLoginActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The proofing listener: ProofingService announces a socket on the network, answers a proofing
 * client's commands on it, and its notification opens the preflight content.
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
        graph.get(PreferencesService.class).setString("PreflightPublication", "sample-publication");

        final ServiceController<ProofingService> controller =
                Robolectric.buildService(ProofingService.class, new Intent("dps.action.ENABLE_PROOFING")).create().startCommand(0, 1);
        final ProofingService service = controller.get();

        // Announced by mDNS with the port it listens on.
        final NsdServiceInfo announced = new NsdServiceInfo();
        announced.setServiceName("DPS Preflight");
        announced.setServiceType("_http._tcp.");
        final ShadowNsdManager nsd = shadowOf((NsdManager) service.getSystemService(Context.NSD_SERVICE));
        final int port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(announced)).getPort();

        // One command per connection: the signed-in account, the device's name; nothing else.
        assertEquals("u-eddie", ask(port, "getAccount"));
        assertEquals(graph.get(DeviceUtils.class).getDeviceReadableName(), ask(port, "getDeviceName"));
        assertNull(ask(port, "getPassword"));

        // The ongoing notification opens the projects, which reopen the last opened project.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        final Intent proofing = shadowOf(notification.contentIntent).getSavedIntent();
        final ProofingActivity activity = Robolectric.buildActivity(ProofingActivity.class, proofing).create().get();
        final Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), projects.getComponent().getClassName());
        final PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class, projects).setup().get();
        final Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample-publication", open.getStringExtra("PreflightPublication"));

        // Signed out, it opens the sign-in screen instead.
        AdobeAuthIdentityManagementService.getSharedInstance().signOut();
        final ProofingActivity signedOut = Robolectric.buildActivity(ProofingActivity.class, proofing).create().get();
        assertEquals(PreflightLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // Disabling proofing withdraws the announcement and stops the service.
        controller.withIntent(new Intent("dps.action.DISABLE_PROOFING")).startCommand(0, 2);
        assertNull(nsd.getRegistrationListener(announced));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Sends one command line on a new loopback connection; the answer line, null for none. */
    private static String ask(int port, String command) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout((int) AppTestSupport.TIMEOUT_MS);
            new PrintWriter(socket.getOutputStream(), true).println(command);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
