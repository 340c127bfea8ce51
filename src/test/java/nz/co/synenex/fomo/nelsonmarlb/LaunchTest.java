package nz.co.synenex.fomo.nelsonmarlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;

/**
 * The launch job: the launcher activity, started as Android starts it, fetches the configuration
 * and the sample publication from the stand-in server and, once its splash screen is gone, shows
 * the top collection "home" at its first element: the browse view of "news", with the real card
 * layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Test
	public void launchShowsTheTopCollectionsCards() {
		// get() hands back the launched activity; it must be the collection view itself, not a
		// splash or trampoline activity.
		final Activity activity = AppTestSupport.launch().get();
		assertTrue(activity instanceof CollectionActivity);

		// Returns once the splash screen, which fades out on its own when the collection is ready,
		// is gone.
		final List<CardView> cards = AppTestSupport.waitForCards(activity);
		final View root = activity.getWindow().getDecorView();

		final Publication publication = (Publication) MainApplication.getPublication().getCurrent();
		// Cards are only shown after the download, so the shell must have been replaced by this
		// point.
		assertFalse(publication.isShell());
		assertEquals("home", publication.getTopLevelContent().getContentElement().getName());

		// The first page of "news" (four elements a page): two articles, the weather HTML card and
		// the image banner, each in the view its card template asks for.
		final List<Class<?>> types = new ArrayList<>();
		final List<String> titles = new ArrayList<>();
		for (CardView card : cards) {
			types.add(card.getClass());
			// Only image cards that show a text give a title. The banner is an image card without
			// one, so three image cards yield two titles.
			if (card instanceof ImageCardView && !AppTestSupport.visibleTexts(card).isEmpty()) {
				titles.add(AppTestSupport.visibleTexts(card).get(0));
			}
		}
		assertEquals(Arrays.<Class<?>>asList(ImageCardView.class, HtmlCardView.class, ImageCardView.class, ImageCardView.class), types);
		assertEquals(Arrays.asList("Harbour at dawn", "The coastal walkway"), titles);
		final TextView harbour = AppTestSupport.findViewByText(root, "Harbour at dawn");
		assertNotNull(harbour);
		// A non-zero height shows the card was laid out, not just inflated.
		assertTrue(harbour.getHeight() > 0);

		// The toolbar names the page shown and carries the drawer toggle.
		assertNotNull(AppTestSupport.findViewByText(root, "News"));
		assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
	}
}
