package nz.co.synenex.fomo.nelsonmarlb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;

/**
 * The start command (not part of the test run: surefire's default includes don't match the name):
 *
 * <pre>mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * Starts the stand-in server, launches the app as Android does (the manifest's MainApplication and
 * launcher activity), lets it load the sample publication, prints what the screen shows and writes
 * target/start-screen.png, drawn in Robolectric's native graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Rule
	public AppTestSupport.Reset reset = new AppTestSupport.Reset();

	@Test
	public void start() throws Exception {
		// Prints whatever startServer returns.
		System.out.println("Stand-in server: " + AppTestSupport.startServer());
		final Activity activity = AppTestSupport.launch().get();
		System.out.println("Launched " + AppTestSupport.launcherIntent().getComponent().flattenToShortString()
				+ " -> " + activity.getClass().getName());

		final List<CardView> cards = AppTestSupport.waitForCards(activity);
		final View root = activity.getWindow().getDecorView();
		// Lays out the root so that the bitmap gets non-zero width and height. Bitmap.createBitmap
		// rejects a zero size.
		AppTestSupport.layout(root);

		final Publication publication = (Publication) MainApplication.getPublication().getCurrent();
		// A shell has no downloaded version to print.
		System.out.println("Publication: " + publication.getName() + (publication.isShell() ? " (shell)" : ", version " + publication.getVersion()));
		System.out.println("Screen texts: " + AppTestSupport.visibleTexts(root));
		System.out.println("Cards (" + cards.size() + "):");
		for (CardView card : cards) {
			final ContentElement<?> content = card.getCard().getContentElement();
			// Pads to fixed widths so the card rows line up in columns.
			System.out.println(String.format("  %-22s %-14s %s", content.getClass().getSimpleName() + " " + content.getName(),
					card.getClass().getSimpleName(), AppTestSupport.visibleTexts(card)));
		}

		// Native graphics: the window draws itself as on a device.
		final File file = new File(buildDirectory(), "start-screen.png");
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot (" + root.getWidth() + "x" + root.getHeight() + "): " + file.getAbsolutePath());
	}

	/** The build directory: the parent of the folder the test classes are loaded from. */
	private static File buildDirectory() throws Exception {
		// For example, "nz/co/synenex/fomo/nelsonmarlb/Start.class".
		final String resource = Start.class.getName().replace('.', '/') + ".class";
		// new File(URI) accepts only file: URIs, so this works only while the test classes are
		// loaded from a folder, not a jar.
		File folder = new File(Start.class.getClassLoader().getResource(resource).toURI()).getParentFile();
		// Climbs one level per name segment. With 6 segments, it goes from the nelsonmarlb folder
		// up past test-classes to that folder's parent.
		for (int i = 0; i < Start.class.getName().split("\\.").length; i++) {
			folder = folder.getParentFile();
		}
		return folder;
	}
}
