/*
 * One test sends two client events through the logging builder, one with every field set and one
 * with only an entity id. It polls the server's received client events for each by entityId and
 * checks how the fields were sent. The event with every field set shows how the builder's fields
 * map onto the sent fields and how the install's identity is filled in. The event with only an
 * entity id shows which fields are left out.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.logging.LoggingService;
import nz.co.synenex.fomo.nelsonmarlb.server.StandInServer;

/**
 * Client events go, in the background, to the logging endpoint the configuration service names,
 * with the install's identity; unset fields are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Rule
    public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

    @Test
    public void clientEventsReachTheLoggingEndpoint() throws Exception {
        AppTestSupport.startServer();
        // ensureStarted gives the running server, whose getClientEvents lists the events it has
        // received.
        final StandInServer server = StandInServer.ensureStarted();
        final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        final LoggingService logging = graph.get(LoggingService.class);

        final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = "500";
        logging.createLogBuilder()
                .setEntityId("push-test-article")
                .setClientEvent(LoggingService.ClientEvent.UpdateError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                .setMessage("refresh failed")
                .setPayload(payload)
                .send();
        // A second event with only an entity id.
        logging.createLogBuilder().setEntityId("push-test-bare").send();

        final Map<String, String> full = waitForEvent(server, "push-test-article");
        assertEquals("UpdateError", full.get("code"));
        // The error type is sent as "errorType=" plus its name. The message and the payload's
        // status code are joined into data.
        assertEquals("errorType=unexpectedResponse", full.get("description"));
        assertEquals("message=refresh failed httpStatusCode=500", full.get("data"));
        assertEquals("sample-publication", full.get("accountId"));
        // The session id is the analytics tracker's device id.
        assertEquals(graph.get(AnalyticsTracker.class).getDeviceId(), full.get("sessionId"));
        assertEquals(Build.VERSION.RELEASE, full.get("clientOs"));

        // Without an event or error type, no code or description is sent.
        final Map<String, String> bare = waitForEvent(server, "push-test-bare");
        assertFalse(bare.containsKey("code"));
        assertFalse(bare.containsKey("description"));
        // data is still sent with an empty message, and with no payload no httpStatusCode follows.
        assertEquals("message=", bare.get("data"));
    }

    private static Map<String, String> waitForEvent(StandInServer server, String entityId) {
        // The lambda's result is not kept, so the event is looked up again once the wait ends.
        AppTestSupport.waitUntil("the event of " + entityId, () -> find(server, entityId) != null);
        return find(server, entityId);
    }

    private static Map<String, String> find(StandInServer server, String entityId) {
        for (Map<String, String> event : server.getClientEvents()) {
            if (entityId.equals(event.get("entityId"))) {
                return event;
            }
        }
        // Null means the server has not received the event yet; events are matched only by
        // entityId, and the first match is returned.
        return null;
    }
}
