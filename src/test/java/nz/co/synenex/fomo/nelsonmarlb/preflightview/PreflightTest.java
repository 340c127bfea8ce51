package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import static nz.co.synenex.fomo.nelsonmarlb.AppTestSupport.idle;
import static nz.co.synenex.fomo.nelsonmarlb.AppTestSupport.layout;
import static nz.co.synenex.fomo.nelsonmarlb.AppTestSupport.visibleTexts;
import static nz.co.synenex.fomo.nelsonmarlb.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * Preflight mode against the stand-in server: signing in from PreflightLoginActivity (the launcher
 * of a preflight build), the projects list, pull to refresh, opening a project, the profile screen
 * and signing out; then the rules of the accounts list.
 *
 * The shipped build is not in preflight mode (R.bool.preflight false) and the code gives no other
 * switch, so these tests start PreflightLoginActivity directly. What hangs on the flag: the login
 * screen's session helper (made in onCreate only in preflight mode; the sign-in test makes it as
 * onCreate would), CollectionActivity's use of the project extras, the preview delivery endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PreflightTest {

    @Rule
    public AppTestSupport.Reset reset = new AppTestSupport.Reset();

    private ObjectGraph _graph;
    private PreferencesService _preferences;

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        _graph = MainApplication.getApplication().getApplicationGraph();
        _preferences = _graph.get(PreferencesService.class);
    }

    @Test
    public void signingInListsTheAccountsAndTheirProjects() throws Exception {
        // A preflight build's launcher entry opens the sign-in screen.
        final MainApplication app = MainApplication.getApplication();
        // With MATCH_DISABLED_COMPONENTS the alias is found whether or not it is enabled in this
        // build.
        assertEquals(PreflightLoginActivity.class.getName(), app.getPackageManager().getActivityInfo(
                new ComponentName(app, app.getPackageName() + ".PreflightLauncher"),
                PackageManager.MATCH_DISABLED_COMPONENTS).targetActivity);

        // Only create() runs here, so the session helper can be set before start, postCreate and
        // resume use it.
        final ActivityController<PreflightLoginActivity> controller = Robolectric.buildActivity(PreflightLoginActivity.class).create();
        final PreflightLoginActivity login = controller.get();
        // What onCreate does in a preflight build.
        login._authSessionHelper = new AdobeAuthSessionHelper(login._statusCallback);
        controller.start().postCreate(null).resume().visible();

        login.findViewById(R.id.button_sign_in).performClick();
        // Sign-in is started for a result, and the test must hand that result back itself.
        final ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        final Activity signIn = Robolectric.buildActivity(AdobeAuthSignInActivity.class, request.intent).setup().get();
        final View form = signIn.getWindow().getDecorView();
        ((EditText) form.findViewWithTag("username")).setText("eddie");
        ((EditText) form.findViewWithTag("password")).setText("proof-sheet");
        form.findViewWithTag("sign_in").performClick();
        waitUntil("the sign-in screen to finish", signIn::isFinishing);
        // This delivers the sign-in screen's result code and data as the system would on its
        // return.
        shadowOf(login).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        // Signed in: the account is remembered and the projects screen replaces the sign-in screen.
        assertEquals("u-eddie", _preferences.getString("PreflightAccountInfo"));
        assertTrue(login.isFinishing());
        final Intent projects = shadowOf(login).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), projects.getComponent().getClassName());

        // Accounts and projects sorted by title; the guest account (no master_admin) keeps only
        // the projects it has producer rights on.
        final PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class, projects).setup().get();
        // Rows interleave each account with its projects: an account row, then its projects, with
        // accounts in title order.
        assertEquals(Arrays.asList("Guest Account", "Seaside Sample (shared)", "Seaside Media", "Seaside Sample"), waitForRows(drawer, 4));
    }

    @Test
    public void pullToRefreshReloadsTheProjects() throws Exception {
        final PreflightDrawerActivity drawer = openProjects("eddie", "proof-sheet", 4).get();

        // Now another user is signed in: pulling the list down asks for that user's accounts.
        AdobeAuthIdentityManagementService.getSharedInstance().signIn("gus", "tide-table");
        pull((SwipeRefreshLayout) drawer.findViewById(R.id.projects_swipe_refresh));
        // This user has no accounts, so the list shows only the error row.
        assertEquals(Collections.singletonList(drawer.getString(R.string.preflight_error_no_accounts)), waitForRows(drawer, 1));
    }

    @Test
    public void pickingAProjectOpensItInTheCollectionView() throws Exception {
        final PreflightDrawerActivity drawer = openProjects("eddie", "proof-sheet", 4).get();
        final RecyclerView list = (RecyclerView) drawer.findViewById(R.id.projects_list);
        // Row 3 is "Seaside Sample", the last of the four rows listed after signing in as this
        // user.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();

        final String orientation = _graph.get(DeviceUtils.class).getCurrentOrientation().toString();
        final Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample-publication", open.getStringExtra("PreflightPublication"));
        assertEquals(orientation, open.getStringExtra("PreflightOrientation"));
        // The collection screen is opened in a new task.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The app shows the project's publication, and the choice is kept for the next start.
        assertEquals("sample-publication", MainApplication.getPublication().getCurrent().getName());
        assertEquals("sample-publication", _preferences.getString("PreflightPublication"));
        assertEquals(orientation, _preferences.getString("PreflightOrientation"));
    }

    @Test
    public void theProfileShowsTheUserAndSignsOut() throws Exception {
        final ActivityController<PreflightDrawerActivity> drawerController = openProjects("eddie", "proof-sheet", 4);
        final PreflightDrawerActivity drawer = drawerController.get();
        final RecyclerView menu = (RecyclerView) drawer.findViewById(R.id.left_drawer);
        // The drawer menu's first row is the profile.
        final View profileRow = menu.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Eddie Editor", textOf(profileRow, R.id.drawer_profile_name));
        assertEquals("eddie@example.org", textOf(profileRow, R.id.drawer_profile_email));

        profileRow.performClick();
        final Intent profileIntent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(PreflightProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        final ActivityController<PreflightProfileActivity> profileController =
                Robolectric.buildActivity(PreflightProfileActivity.class, profileIntent).setup();
        final PreflightProfileActivity profile = profileController.get();
        assertEquals(Arrays.asList(drawer.getString(R.string.preflight_my_account), "Eddie Editor",
                drawer.getString(R.string.preflight_sign_out)), visibleTexts(profile.getWindow().getDecorView()));

        profile.findViewById(R.id.sign_out).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AdobeAuthManager.sharedAuthManager().isAuthenticated());
        assertTrue(profile.isFinishing());
        // The profile screen is destroyed before the projects screen comes back, as when returning
        // to it.
        profileController.pause().stop().destroy();

        // Back on the projects screen with nobody signed in, it hands over to the sign-in screen.
        drawerController.pause().stop().restart();
        idle();
        assertEquals(PreflightLoginActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawer.isFinishing());
    }

    /**
     * The rules of the accounts list, from an auth service answering as the test says: without
     * master_admin only projects with producer rights stay, an account left without projects
     * shows the error row; a failed reload keeps the accounts, a 404 forgets them.
     */
    @Test
    public void accountsFollowPermissionsAndA404ForgetsThem() throws Exception {
        AdobeAuthIdentityManagementService.getSharedInstance().signIn("eddie", "proof-sheet");
        // This is an array so the handler lambda sees later changes. Index 0 is the status and
        // index 1 the body.
        final Object[] answer = { 200, "{\"masters\":["
                + "{\"id\":\"pt-viewer\",\"title\":\"Viewer Co\",\"permissions\":[\"master_viewer\"],\"publications\":["
                + "{\"id\":\"pt-hidden\",\"title\":\"Hidden\",\"name\":\"hidden\",\"permissions\":[\"publication_viewer\"]}]},"
                + "{\"id\":\"pt-admin\",\"title\":\"Admin Co\",\"permissions\":[\"master_admin\"],\"publications\":["
                + "{\"id\":\"pt-zeta\",\"title\":\"Zeta\",\"name\":\"zeta\",\"permissions\":[\"publication_viewer\"]},"
                + "{\"id\":\"pt-alpha\",\"title\":\"Alpha\",\"name\":\"alpha\",\"permissions\":[\"producer_preview\"]}]}]}" };
        // Port 0 takes any free port on loopback; the port actually bound is read back below.
        final HttpServer amas = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        amas.createContext("/permissions", exchange -> {
            final byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        amas.start();
        try {
            // The endpoints the configuration service gave, with the auth service moved to this one.
            AppTestSupport.endpoints().put("amas", "http://localhost:" + amas.getAddress().getPort());

            // The user is already signed in above, hence null. The five rows are: Admin Co keeps
            // both projects with Alpha sorted before Zeta, and Viewer Co loses its only project
            // and shows the error row.
            final PreflightDrawerActivity drawer = openProjects(null, null, 5).get();
            assertEquals(Arrays.asList("Admin Co", "Alpha", "Zeta", "Viewer Co", drawer.getString(R.string.preflight_error_no_projects)),
                    waitForRows(drawer, 5));
            final PreflightModel model = _graph.get(PreflightModel.class);
            assertTrue(model.isPublicationViewPermitted("pt-zeta"));
            assertFalse(model.isPublicationViewPermitted("pt-hidden"));
            // Accounts are stored asynchronously after the list shows. Two accounts are expected,
            // one per entry in "masters".
            waitUntil("the accounts to be stored", () -> countStoredAccounts() == 2);

            // A server error on reload must keep the two accounts already held.
            answer[0] = 500;
            answer[1] = "{}";
            refresh(model);
            assertEquals(2, model.getAccounts().size());

            answer[0] = 404;
            // The body stays "{}". The 404 status alone makes the model drop its accounts, to null
            // rather than an empty list, and clear the stored ones.
            refresh(model);
            assertNull(model.getAccounts());
            assertEquals(0, countStoredAccounts());
        } finally {
            // This stops at once, even if the assertions above failed.
            amas.stop(0);
        }
    }

    /**
     * Signs the user in (unless null) and opens the projects screen once it lists the given number
     * of rows.
     */
    private ActivityController<PreflightDrawerActivity> openProjects(String user, String password, int rows) throws Exception {
        if (user != null) {
            AdobeAuthIdentityManagementService.getSharedInstance().signIn(user, password);
        }
        final ActivityController<PreflightDrawerActivity> controller = Robolectric.buildActivity(PreflightDrawerActivity.class).setup();
        waitForRows(controller.get(), rows);
        return controller;
    }

    /** The texts of the projects list's rows, once it shows that many after its reload. */
    private static List<String> waitForRows(PreflightDrawerActivity drawer, final int count) {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) drawer.findViewById(R.id.projects_swipe_refresh);
        final RecyclerView list = (RecyclerView) drawer.findViewById(R.id.projects_list);
        final List<String> rows = new ArrayList<>();
        waitUntil(count + " rows of projects", () -> {
            // Laying out the window makes the list create its row views, so the child count can be
            // compared.
            layout(drawer.getWindow().getDecorView());
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Each row is named by the first visible text in it.
                rows.add(visibleTexts(list.getChildAt(i)).get(0));
            }
            // All three must agree: the refresh is over, and the adapter and the shown children
            // both hold exactly count rows.
            return !swipe.isRefreshing() && list.getAdapter().getItemCount() == count && rows.size() == count;
        });
        return rows;
    }

    /**
     * Drags the list down from its top by 400 pixels and lets go, as a finger does. The layout
     * tells its listener when its spinner's animation ends, which a frame's drawing reports to the
     * spinner view; Robolectric does not draw, so the test reports it.
     */
    private static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        final long start = SystemClock.uptimeMillis();
        final float x = swipe.getWidth() / 2f;
        // Touch starts 10 pixels from the top. Twenty moves in 20-pixel steps reach y 410, a
        // 400-pixel drag, with event times following y.
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 420, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue(swipe.isRefreshing());

        // The spinner is whichever child is not the RecyclerView, since their order can differ.
        final View spinner = swipe.getChildAt(swipe.getChildAt(0) instanceof RecyclerView ? 1 : 0);
        // onAnimationEnd is protected on View, so it is reached by reflection.
        final Method animationEnded = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnded.setAccessible(true);
        animationEnded.invoke(spinner);
    }

    /**
     * Reloads the accounts and waits until the model tells its listeners. The model drops a call
     * made while the last reload is still telling them, so the call is repeated until one is taken.
     */
    private static void refresh(PreflightModel model) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Signal.Handler<List<MasterAccount>> handler = data -> done.countDown();
        model.getAccountListRefreshedSignal().add(handler);
        final long end = System.currentTimeMillis() + AppTestSupport.TIMEOUT_MS;
        // Each pass asks for a reload and waits 100 ms for the signal, until it fires or
        // TIMEOUT_MS has passed.
        do {
            model.refreshAccounts();
        } while (!done.await(100, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end);
        // The signal was never received within the timeout.
        assertEquals(0, done.getCount());
        // The handler is removed so later reloads do not reach a latch that is no longer awaited.
        model.getAccountListRefreshedSignal().remove(handler);
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static long countStoredAccounts() {
        try {
            return MasterAccount.getDao().countOf();
        } catch (java.sql.SQLException e) {
            // This is unchecked so the count can be used inside waitUntil's condition lambda.
            throw new IllegalStateException(e);
        }
    }
}
