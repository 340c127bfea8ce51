/*
 * Each test takes a reader from the graph, feeds it a stream and compares the returned descriptor
 * with values written in the fixture files, so a change to a fixture must be matched here. The
 * Uris expected for local assets are built by file() under ROOT, the same directory passed to the
 * readers, so a reader that resolves hrefs against its root gives equal Uris. setUp runs before
 * every test and provides the article art1 that the article reader needs.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleReaderException;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.DynamicContentManifestXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.FolioXmlReader;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ManifestJsonReader;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

/**
 * The three readers the download and parse operations use, from the app's graph, on the small
 * documents beside this class (one overlay of each kind) and on bad documents.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReadersTest {

    /**
     * Passed to the readers as the article's root and used by file() to build the Uris the tests
     * expect.
     */
    private static final File ROOT = new File("/data/articles/art1");

    private ObjectGraph _graph;
    private Article _article;

    @Before
    public void setUp() {
        // The same graph the app uses, so each get returns the reader the app would be given.
        _graph = MainApplication.getApplication().getApplicationGraph();
        _article = _graph.get(EntityFactory.class).getOrCreateArticle("art1");
    }

    private InputStream res(String name) {
        // The name is looked up relative to this class's package, so fixtures sit beside the class
        // in the test resources; a name that is not found gives null.
        return getClass().getResourceAsStream(name);
    }

    private static InputStream xml(String text) {
        // UTF-8 bytes of an inline document, for cases too small to need a fixture.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Uri file(String path) {
        // For pages.pdf this gives the file Uri of ROOT/pages.pdf.
        return Uri.fromFile(new File(ROOT, path));
    }

    @Test
    public void manifestReaderGivesIndexOverlaysAndResources() throws Exception {
        DynamicContentManifestXmlReader reader = _graph.get(DynamicContentManifestXmlReader.class);
        DynamicContentManifestDescriptor manifest = reader.readManifestXml(res("manifest.xml"));

        assertEquals(Version.fromString("3.0.0"), manifest.formatVersion);
        assertEquals(Version.fromString("30.0.0"), manifest.targetViewerVersion);
        assertEquals(new Date(1714557600000L), manifest.dateModified);
        assertEquals("article.xml", manifest.indexHRef);
        assertFalse(manifest.isHtmlIndexType());
        assertEquals("overlays.xml", manifest.overlaysHRef);
        // The resource inside an unknown element is skipped with it.
        assertEquals(new HashSet<>(Arrays.asList("article.xml", "pages.pdf", "img/g1.jpg")), manifest.resources.keySet());
        Resource pdf = manifest.resources.get("pages.pdf");
        assertEquals("application/pdf", pdf.type);
        assertEquals(120000, pdf.length);
        assertEquals("bbbb", pdf.md5);
        assertEquals(0, manifest.resources.get("img/g1.jpg").length);

        // An HTML article's manifest: no overlays, the default target viewer.
        manifest = reader.readManifestXml(xml("<manifest version=\"2.0\"><index type=\"text/html\" href=\"index.html\"/></manifest>"));
        // The index type text/html is what makes isHtmlIndexType true here.
        assertTrue(manifest.isHtmlIndexType());
        assertNull(manifest.overlaysHRef);
        assertEquals(Version.fromString("1.0.0"), manifest.targetViewerVersion);
    }

    @Test
    public void articleReaderGivesTilesAndEveryOverlayKind() throws Exception {
        // The last argument is false in every call in these tests.
        ArticleDescriptor article = _graph.get(ArticleXmlReader.class)
                .readArticleXml(_article, res("article.xml"), res("overlays.xml"), ROOT, false);

        assertFalse(article.isLegacyFolioFormat);
        assertEquals(Version.fromString("3.0.0"), article.formatVersion);
        assertEquals(new Dimension(1024, 768), article.dimensions);
        assertEquals(LayoutType.VERTICAL, article.layoutPolicy);
        assertTrue(article.isSmoothscrolling);
        assertFalse(article.isFitToScreen);
        assertEquals(Orientation.LANDSCAPE, article.orientation);
        assertEquals("Seaside harbour", article.articleText);

        // Tiles: a PDF page (source as the manifest lists the file) and a raster page scaled to
        // the article's width, one below the other.
        assertEquals(Integer.valueOf(2), article.pages);
        Tile first = article.tiles.get(0);
        PdfAsset page = (PdfAsset) first.content;
        assertEquals("pages.pdf", page.source);
        assertEquals(file("pages.pdf"), page.uri);
        // The first tile shows page index 2 of pages.pdf, so a tile's position and its PDF page
        // index do not depend on each other.
        assertEquals(2, page.pageIndex);
        assertEquals(new Rect(0, 0, 1024, 768), first.bounds);
        assertEquals("thumbs/p1.png", first.browseThumbnail.source);
        assertEquals("scrub/p1.png", first.scrubberThumbnail.source);
        Tile second = article.tiles.get(1);
        assertTrue(second.content instanceof RasterAsset);
        assertEquals(new Dimension(2048, 1536), second.dimensions);
        // The raster page is 2048 by 1536, twice the article's width of 1024, so scaling to that
        // width halves it to 1024 by 768; placed under the first tile it spans y 768 to 1536.
        assertEquals(new Rect(0, 768, 1024, 1536), second.bounds);
        assertNull(second.browseThumbnail);

        // Overlays are keyed by id, so the checks below do not depend on the order the reader
        // returns them in.
        Map<String, Overlay> byId = new HashMap<>();
        for (Overlay o : article.overlays) {
            byId.put(o.id, o);
        }
        // The ad is a kind this app does not show; the slideshow gave a multi-state overlay and
        // two buttons.
        assertEquals(new HashSet<>(Arrays.asList("photo", "site", "play", "gallery", "gallery.button0",
                "gallery.button1", "turn", "pan", "frame", "film", "song", "web")), byId.keySet());
        // Each overlay sits on the first tile it overlaps.
        assertTrue(first.overlays.contains(byId.get("photo")));
        assertTrue(second.overlays.contains(byId.get("turn")));
        // The turn overlay lies on the second tile only and is not also added to the first.
        assertFalse(first.overlays.contains(byId.get("turn")));

        ImageOverlay photo = (ImageOverlay) byId.get("photo");
        // These bounds are 400 wide and 300 tall, the size the thumbnail is expected to take
        // below.
        assertEquals(new Rect(40, 40, 440, 340), photo.bounds);
        assertEquals("Map", photo.contentDescriptionForAutomation);
        PdfAsset map = (PdfAsset) photo.asset;
        assertEquals("map.pdf", map.source);
        assertEquals(1, map.pageIndex);
        assertEquals(new Dimension(612, 792), map.size);
        assertEquals(ScalingBehavior.ANISOMORPHIC, map.scalingBehavior);
        assertEquals(HorizontalJustification.LEFT, map.horizontalJustification);
        assertEquals(VerticalJustification.TOP, map.verticalJustification);
        // An asset without a size takes the overlay's.
        assertEquals(new Dimension(400, 300), photo.thumbnail.size);
        assertEquals("img/map-thumb.jpg", photo.thumbnail.source);

        HyperlinkOverlay site = (HyperlinkOverlay) byId.get("site");
        assertEquals(Uri.parse("https://example.org/"), site.uri);
        assertTrue(site.requestNavigationConfirmation);
        assertFalse(site.openInApplication);
        assertEquals("img/up.png", site.upStateAssetSource);
        // The down state is returned as a file Uri under ROOT, while the up state keeps its
        // relative source.
        assertEquals(file("img/down.png"), site.downStateAssetUri);

        ButtonOverlay play = (ButtonOverlay) byId.get("play");
        assertEquals("img/play.png", play.normalAsset.source);
        assertEquals("img/play-down.png", play.downAsset.source);
        assertNull(play.selectedAsset);
        OnEventOverlayBinding click = play.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        OverlayActionGroup group = (OverlayActionGroup) click.action;
        assertEquals(OverlayActionGroup.Type.SEQUENCE, group.type);
        // The group runs twice; its actions mix a plain action, a sleep and a link, so each is
        // cast to its own type.
        assertEquals(2, group.loopCount);
        OverlayAction playFilm = (OverlayAction) group.actions.get(0);
        assertEquals(OverlayAction.Type.PLAY, playFilm.type);
        assertEquals("film", playFilm.target);
        assertEquals(500, ((SleepOverlayAction) group.actions.get(1)).timeInMs);
        OpenLinkAction link = (OpenLinkAction) group.actions.get(2);
        assertEquals(Uri.parse("navto://relative/next"), link.uri);
        assertTrue(link.openInApp);
        assertFalse(link.requestConfirmation);
        MatchOverlayBinding match = play.matchBindings.get(0);
        // Compared as lists so one assertion covers source, property and value together.
        assertEquals(Arrays.asList("gallery", "state", "g2"), Arrays.asList(match.source, match.property, match.value));

        // The slideshow: one state per image that no button names, shown in the display bounds.
        MultiStateOverlay gallery = (MultiStateOverlay) byId.get("gallery");
        assertEquals(new Rect(500, 360, 900, 660), gallery.bounds);
        // The state ids come back in document order, g1 then g2, so the states map keeps insertion
        // order.
        assertEquals(Arrays.asList("g1", "g2"), Arrays.asList(gallery.states.keySet().toArray()));
        ImageOverlay g2 = (ImageOverlay) gallery.states.get("g2").children.get(0);
        assertEquals("img/g2.jpg", g2.asset.source);
        assertEquals(gallery.bounds, g2.bounds);
        assertEquals("g1", gallery.initialStateId);
        assertTrue(gallery.autoStart);
        assertEquals(1000, gallery.autoStartDelay);
        assertEquals(2500, gallery.transitionDelay);
        assertEquals(2, gallery.loopCount);
        assertEquals(250, gallery.crossFadeDuration);
        // Its buttons go to their state (stopping first when they stop the show) and show
        // selected while the show is at that state.
        ButtonOverlay toG1 = (ButtonOverlay) byId.get("gallery.button0");
        assertEquals(new Rect(680, 670, 700, 690), toG1.bounds);
        assertEquals("img/dot.png", toG1.normalAsset.source);
        assertEquals("img/dot-on.png", toG1.selectedAsset.source);
        OverlayAction go = (OverlayAction) toG1.bindings.get(0).action;
        // GOTO_STATE names the gallery as its target and carries the state id as its value.
        assertEquals(Arrays.asList(OverlayAction.Type.GOTO_STATE, "gallery", "g1"), Arrays.asList(go.type, go.target, go.value));
        MatchOverlayBinding selected = toG1.matchBindings.get(0);
        assertEquals(Arrays.asList("gallery", MultiStateOverlay.PROPERTY_STATE, "g1"),
                Arrays.asList(selected.source, selected.property, selected.value));
        // The second button's click is a group: STOP on the gallery first, then the move to g2.
        List<BaseOverlayAction> stopAndGo = ((OverlayActionGroup) byId.get("gallery.button1").bindings.get(0).action).actions;
        assertEquals(OverlayAction.Type.STOP, ((OverlayAction) stopAndGo.get(0)).type);
        assertEquals("gallery", ((OverlayAction) stopAndGo.get(0)).target);
        assertEquals("g2", ((OverlayAction) stopAndGo.get(1)).value);

        ImageSequenceOverlay turn = (ImageSequenceOverlay) byId.get("turn");
        assertEquals(2, turn.assets.size());
        assertEquals("img/t2.jpg", turn.assets.get(1).source);
        assertEquals(10, turn.framesPerSecond);
        assertEquals(-1, turn.loopCount);
        assertTrue(turn.tapToPlayPause);

        ImagePanOverlay pan = (ImagePanOverlay) byId.get("pan");
        assertEquals(new Dimension(1200, 400), pan.asset.size);
        assertEquals(new Point(100, 50), pan.initialOffset);

        ScrollableFrameOverlay frame = (ScrollableFrameOverlay) byId.get("frame");
        assertEquals(new Dimension(300, 900), frame.contentSize);
        ImageOverlay frameText = (ImageOverlay) frame.children.get(0);
        assertEquals("frameText", frameText.id);
        assertEquals("img/long.png", frameText.asset.source);

        VideoOverlay film = (VideoOverlay) byId.get("film");
        assertEquals("media/film.mp4", film.source);
        // The film keeps its relative source and also gets a file Uri under ROOT.
        assertEquals(file("media/film.mp4"), film.uri);
        assertEquals(1500, film.autoStartDelay);
        assertTrue(film.showControlsByDefault);

        AudioOverlay song = (AudioOverlay) byId.get("song");
        // A remote audio uri is parsed as given and is not resolved under ROOT.
        assertEquals(Uri.parse("https://example.org/song.mp3"), song.uri);
        assertEquals("img/audio-play.png", song.playAssets.get(0).source);
        assertEquals("img/audio-pause.png", song.pauseAssets.get(0).source);

        WebviewOverlay web = (WebviewOverlay) byId.get("web");
        // The web overlay's index resolves under ROOT like the other local files.
        assertEquals(file("web/index.html"), web.uri);
        assertFalse(web.autoStart);
        assertTrue(web.useTransparentBackground);
    }

    @Test
    public void folioReaderGivesLegacyArticleWithInlineOverlays() throws Exception {
        // Unlike readArticleXml, the folio reader takes no Article entity and no separate overlays
        // document.
        ArticleDescriptor folio = _graph.get(FolioXmlReader.class).readArticleFolioXml(res("Folio.xml"), ROOT, false);

        assertTrue(folio.isLegacyFolioFormat);
        assertEquals(LayoutType.HORIZONTAL, folio.layoutPolicy);
        assertEquals(Orientation.PORTRAIT, folio.orientation);
        // Side by side, each page scaled to the article's height.
        Tile second = folio.tiles.get(1);
        // In portrait the article is 768 wide and 1024 tall, so the second page starts at x 768
        // and ends at 1536, at full height.
        assertEquals(new Rect(768, 0, 1536, 1024), second.bounds);
        assertEquals("StackResources/p2.jpg", second.content.source);
        assertTrue(second.content instanceof RasterAsset);

        Overlay link = folio.overlays.get(0);
        assertEquals("link", link.id);
        // assertSame checks that the tile holds the same overlay object as the article's list.
        assertSame(link, second.overlays.get(0));
        MultiStateOverlay show = (MultiStateOverlay) folio.overlays.get(1);
        assertEquals(new Rect(100, 100, 600, 500), show.bounds);
        // This legacy slideshow gets no initial state, unlike the gallery in the newer format.
        assertNull(show.initialStateId);
    }

    @Test
    public void badDocumentsThrowArticleReaderException() {
        // Final so the lambdas below can capture them.
        final DynamicContentManifestXmlReader manifests = _graph.get(DynamicContentManifestXmlReader.class);
        final ArticleXmlReader articles = _graph.get(ArticleXmlReader.class);
        final FolioXmlReader folios = _graph.get(FolioXmlReader.class);

        // A manifest older than the app reads; a resource length that is no number.
        assertThrows(ArticleReaderException.class, () -> manifests.readManifestXml(xml("<manifest version=\"0.9\"/>")));
        assertThrows(ArticleReaderException.class, () -> manifests.readManifestXml(xml(
                "<manifest version=\"3.0\"><resources><resource href=\"a\" length=\"big\"/></resources></manifest>")));
        // An article document of another root; a video without its url.
        assertThrows(ArticleReaderException.class, () -> articles.readArticleXml(_article, xml("<html/>"), null, ROOT, false));
        // The valid article fixture is reused, so only the overlay document is at fault.
        assertThrows(ArticleReaderException.class, () -> articles.readArticleXml(_article, res("article.xml"),
                xml("<overlays><overlay id=\"v\" type=\"video\" width=\"1\" height=\"1\"/></overlays>"), ROOT, false));
        // A Folio.xml cut short.
        assertThrows(ArticleReaderException.class, () -> folios.readArticleFolioXml(xml("<folio version=\"2.0\"><contentStack>"), ROOT, false));
    }

    @Test
    public void emptyManifestJsonThrowsArticleReaderException() throws Exception {
        // A manifest.json whose download was cut off before its first byte; read on a thread of
        // its own, so a reader that never ends fails the test instead of holding it.
        final ManifestJsonReader manifests = _graph.get(ManifestJsonReader.class);
        // With the Callable form, anything the reader throws comes back from get wrapped in
        // ExecutionException.
        FutureTask<Object> read = new FutureTask<Object>(() -> manifests.readManifestJson(xml("")));
        Thread reader = new Thread(read);
        // A daemon thread, so a reader still running after the timeout cannot keep the JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
        // A timeout throws TimeoutException instead, which fails assertThrows, so a reader that
        // hangs fails the test.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> read.get(10, TimeUnit.SECONDS));
        // The cause is the reader's own exception, unwrapped from the future.
        assertTrue(thrown.getCause() instanceof ArticleReaderException);
    }
}
