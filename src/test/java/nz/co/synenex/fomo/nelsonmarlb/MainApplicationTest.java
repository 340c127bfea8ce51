package nz.co.synenex.fomo.nelsonmarlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;

/**
 * The app's start: the manifest's application builds its graph and static injections, the
 * launcher and search intents reach the collection view.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * The publication holder is static; clearing it keeps one test's publication out of the next.
     */
    @After
    public void forgetPublication() {
        MainApplication.setPublication(null);
    }

    @Test
    public void startsWithItsGraphStaticInjectionsAndPublication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        final MainApplication app = MainApplication.getApplication();
        assertSame(RuntimeEnvironment.getApplication(), app);
        final ObjectGraph graph = app.getApplicationGraph();
        // The launcher-alias check below holds only outside preflight builds.
        assertFalse(MainApplication.isPreflight());

        // The publication is the settings' project (a shell before the first download), stored
        // through the statically injected persistence of the model classes.
        MainApplication.setPublication(null);
        // After the reset, the holder is rebuilt from the settings, and every later call must
        // return that same holder.
        final Publication publication = MainApplication.getPublication().getCurrent();
        assertEquals("sample-publication", publication.getName());
        assertSame(MainApplication.getPublication(), MainApplication.getPublication());

        // The first activity of the first launch reports the install and remembers that it did.
        final PreferencesService preferences = graph.get(PreferencesService.class);
        // Null, not false: the flag has never been written before the first activity.
        assertNull(preferences.getBoolean(MainApplication.INSTALL_TRACKED_PREFERENCE));
        // Any activity's creation triggers the report, not only the launcher's.
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(preferences.getBoolean(MainApplication.INSTALL_TRACKED_PREFERENCE));
    }

    @Test
    public void launcherAndSearchIntentsReachTheCollectionView() throws Exception {
        final MainApplication app = MainApplication.getApplication();
        final PackageManager pm = app.getPackageManager();

        // Only the collection view's launcher alias is enabled outside preflight builds.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        final List<ResolveInfo> launchers = pm.queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        // The launcher entry can be an activity-alias, so its target is compared rather than its
        // own name.
        assertEquals(CollectionActivity.class.getName(), targetOf(launchers.get(0).activityInfo));

        // The search view sends ACTION_SEARCH to the activity that names the searchable config.
        final Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        // Without GET_META_DATA, the resolved ActivityInfo carries no metaData bundle.
        final List<ResolveInfo> searchables = pm.queryIntentActivities(search, PackageManager.GET_META_DATA);
        assertEquals(1, searchables.size());
        final ActivityInfo info = searchables.get(0).activityInfo;
        assertEquals(CollectionActivity.class.getName(), info.name);
        final int searchableId = info.metaData.getInt("android.app.searchable");
        assertEquals(R.xml.searchable, searchableId);
        final XmlResourceParser parser = app.getResources().getXml(searchableId);
        // Skips the document start so the parser stands on the root element.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("searchable", parser.getName());
    }

    /**
     * An alias has targetActivity set; a plain activity has it null and is named directly.
     */
    private static String targetOf(ActivityInfo info) {
        return info.targetActivity != null ? info.targetActivity : info.name;
    }
}
