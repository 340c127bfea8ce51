package nz.co.synenex.fomo.nelsonmarlb.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.AppTestSupport;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;

/**
 * Card images through Glide as the app sets it up (DpsGlideModule, named in the manifest): the
 * launched app's cards load their thumbnails from the stand-in server through the app's fetchers
 * into its disk cache, where pinning finds them; a pinned collection's images come from its storage.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideJobsTest {

	/**
	 * The bytes the server serves for the harbour thumbnail; the cached copy must match them byte
	 * for byte.
	 */
	private static final File HARBOUR_THUMB = new File("stubs/server-data/sample-publication/article/harbour/thumb.png");

	@Rule
	public final AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Test
	public void cardImagesLoadThroughTheAppsFetcherIntoItsDiskCache() throws Exception {
		final DpsGlideUrl url = harbourThumbnail();

		// The manifest's module routes the card's URL to the app's fetchers.
		final Context context = MainApplication.getAppContext();
		assertTrue(Glide.buildStreamModelLoader(DpsGlideUrl.class, context) instanceof DpsContentElementLoader);
		assertTrue(Glide.buildStreamModelLoader(GlideUrl.class, context) instanceof DpsOkHttpUrlLoader);

		// The image as served sits in the app's disk cache under the key pinning looks it up by.
		final File cached = DpsDiskLruCacheWrapper.get().get(new DpsOriginalKey(url.getCacheKey(), EmptySignature.obtain()));
		assertNotNull(cached);
		assertArrayEquals(Files.readAllBytes(HARBOUR_THUMB.toPath()), Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void aPinnedImageComesFromStorageAndAFailedRequestFails() throws Exception {
		final DpsGlideUrl shown = harbourThumbnail();
		final File root = shown.getParentCollection().getRoot();
		final DpsSafeKeyGenerator keys = MainApplication.getApplication().getApplicationGraph().get(DpsSafeKeyGenerator.class);
		// Nothing is served at this path, so any load below that succeeds must have read the bytes
		// from storage.
		final String missing = AppTestSupport.startServer() + "/edge/no-such-image.png";
		// Pinned files are written straight into the collection root, which need not exist yet.
		root.mkdirs();

		// Pinned under its own URL's name, or else under its original URL's: no request is made.
		final byte[] pinned = { 1, 2, 3 };
		final DpsGlideUrl url = new DpsGlideUrl(shown.getContentElement(), shown.getParentCollection(), missing, null);
		Files.write(new File(root, keys.getSafeKey(new DpsOriginalKey(url.getCacheKey(), EmptySignature.obtain()))).toPath(), pinned);
		assertArrayEquals(pinned, load(url));
		final String original = missing + "?original";
		// Only the original URL's key is pinned below, so this load succeeds only if the original
		// URL is tried when the sized one is not found.
		final DpsGlideUrl sized = new DpsGlideUrl(shown.getContentElement(), shown.getParentCollection(), missing + "?size=2", original);
		Files.write(new File(root, keys.getSafeKey(new DpsOriginalKey(new GlideUrl(original).getCacheKey(), EmptySignature.obtain()))).toPath(), pinned);
		assertArrayEquals(pinned, load(sized));

		// Not pinned: fetched, and a failed request is an error, not an image.
		assertThrows(IOException.class, () -> load(new DpsGlideUrl(shown.getContentElement(), shown.getParentCollection(), missing + "?other", null)));
	}

	/** Launches the app and waits for the harbour card's thumbnail; the URL Glide loaded it from. */
	private static DpsGlideUrl harbourThumbnail() throws Exception {
		final Activity activity = AppTestSupport.launch().get();
		ImageCardView card = null;
		// If several cards are named harbour the last one wins; with none, card stays null and the
		// lookup below throws.
		for (CardView view : AppTestSupport.waitForCards(activity)) {
			if ("harbour".equals(view.getCard().getContentElement().getName())) {
				card = (ImageCardView) view;
			}
		}
		final ImageView thumbnail = (ImageView) card.findViewById(R.id.card_thumbnail);
		// A GlideDrawable on the view means the load finished, so the first test can expect the
		// file in the disk cache.
		AppTestSupport.waitUntil("the harbour card's thumbnail", () -> thumbnail.getDrawable() instanceof GlideDrawable);
		final Request request = new GlideDrawableImageViewTarget(thumbnail).getRequest();
		// Reads the model off Glide's request by reflection. This rests on the request class
		// declaring a field named "model" and fails with NoSuchFieldException if it does not.
		final Field model = request.getClass().getDeclaredField("model");
		model.setAccessible(true);
		return (DpsGlideUrl) model.get(request);
	}

	/** Loads the URL as Glide does for a card: the loader the module registered, its fetcher. */
	private static byte[] load(DpsGlideUrl url) throws Exception {
		final ModelLoader<DpsGlideUrl, InputStream> loader = Glide.buildStreamModelLoader(DpsGlideUrl.class, MainApplication.getAppContext());
		final DataFetcher<InputStream> fetcher = loader.getResourceFetcher(url, 100, 100);
		try {
			return ByteStreams.toByteArray(fetcher.loadData(Priority.NORMAL));
		} finally {
			// Runs even when loadData throws, as it does for the unpinned request.
			fetcher.cleanup();
		}
	}
}
