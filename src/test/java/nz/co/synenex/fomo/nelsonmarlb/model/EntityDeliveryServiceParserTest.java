/*
 * Feeds hand-written delivery service documents to the EntityDeliveryServiceParser taken from the
 * application graph and checks the descriptors it builds: fields, links, nested entities and which
 * of them are marked as shells. Malformed documents must raise an exception rather than give a
 * partial descriptor. The last test carries a parsed card template through EntityFactory and
 * CardTemplateDistiller down to pixel geometry, and a parsed article through
 * ReplacementTokenParser to card text. The expected numbers there follow the distiller's
 * arithmetic from the template's sizes, margins, borders and padding.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.browseview.utils.CardTemplateDistiller;
import nz.co.synenex.fomo.nelsonmarlb.browseview.utils.ReplacementTokenParser;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.BannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicBannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;

/**
 * The delivery service's documents as the app's parser reads them, and the card template rules
 * (distilling to pixels, filling text tokens) the browse page rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityDeliveryServiceParserTest {
	/**
	 * Set before each test from the app's graph, so the parser is the instance the app itself
	 * uses.
	 */
	private EntityDeliveryServiceParser _parser;

	/** A document written with single quotes, for brevity. */
	static InputStream json(String document) {
		// Every single quote becomes a double quote, so a document built with this helper cannot
		// hold an apostrophe in its text; the bytes are encoded as UTF-8.
		return new ByteArrayInputStream(document.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() {
		_parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
	}

	@Test
	public void publicationEmbedsItsTopLevelCollectionWithElementsLayoutAndCardTemplates() throws Exception {
		// The embedded collection holds one element of each kind plus a layout entry, which the
		// parser must drop from the element list.
		PublicationDescriptor pub = _parser.parsePublication(json("{'entityType':'publication','entityId':'urn:p',"
				+ "'entityName':'p','version':'4','published':'2024-05-01T10:00:00.250Z','title':'Pub',"
				+ "'socialSharingEnabled':true,'searchEnabled':false,"
				+ "'links':{'self':{'href':'/publication/p;version=4'},'latestVersion':{'href':'/publication/p'},"
				+ "'logo':{'href':'/logo.png','downSamples':{'200':'/logo-200.png'}},"
				+ "'topLevelContentBrowsePage':{'href':'/publication/p/collection/home','entityId':'urn:p:collection:home','entityName':'home'}},"
				+ "'topLevelContent':{'entityType':'collection','entityName':'home','version':'1','openTo':'contentView',"
				+ "'restrictedCollectionMap':{'a':'1'},'links':{'self':{'href':'/publication/p/collection/home;version=1'}},"
				+ "'layout':{'entityType':'layout','entityName':'grid','cellsPerLine':3},"
				+ "'cardTemplates':[{'entityType':'cardTemplate','entityName':'card','width':-1}],"
				+ "'elements':{'totalNumberOfItems':5,'elements':["
				+ "{'entityType':'article','entityName':'a','sortValue':'1','links':{'cardTemplate':{'href':'/ct','entityName':'card'}}},"
				+ "{'entityType':'banner','entityName':'b'},{'entityType':'dynamicBanner','entityName':'d'},"
				+ "{'entityType':'collection','entityName':'c'},{'entityType':'layout','entityName':'skipped'}]}}}"));

		assertEquals("urn:p", pub.entityId);
		assertEquals("4", pub.version);
		assertEquals("Pub", pub.title);
		assertEquals(Boolean.TRUE, pub.socialSharingEnabled);
		assertEquals(Boolean.FALSE, pub.searchEnabled);
		// Epoch milliseconds of the published timestamp; the .250 fraction must survive parsing.
		assertEquals(1714557600250L, pub.published.getTime());
		assertFalse(pub.isShell);
		assertEquals("/publication/p;version=4", pub.selfHref);
		assertEquals("/publication/p", pub.links.get("latestVersion").href);
		// Down-sample keys are parsed as integers, so the entry is looked up by the number 200 and
		// not by the string.
		assertEquals("/logo-200.png", pub.links.get("logo").downSamplesDescriptor.downSamples.get(200));
		// Link attributes other than href are kept in otherData under their own names.
		assertEquals("home", pub.links.get("topLevelContentBrowsePage").otherData.get("entityName"));

		// Entity objects nested in a document are shells unless they say otherwise.
		CollectionDescriptor home = pub.topLevelContent.get("topLevelContent");
		assertTrue(home.isShell);
		assertEquals("contentView", home.openTo);
		assertEquals("1", home.restrictedCollectionMap.get("a"));
		assertTrue(home.layout.isShell);
		assertEquals(Integer.valueOf(3), home.layout.cellsPerLine);
		// A width of -1 is kept as given, neither rejected nor clamped.
		assertEquals(Integer.valueOf(-1), home.cardTemplates.get(0).width);
		// The total comes from the document, 5, even though only four elements survive parsing.
		assertEquals(Integer.valueOf(5), home.elements.totalNumberOfItems);
		// Each element by its entity type; one that cannot be an element is skipped.
		assertEquals(Arrays.asList(ArticleDescriptor.class, BannerDescriptor.class, DynamicBannerDescriptor.class,
				CollectionDescriptor.class), Arrays.asList(home.elements.elements.get(0).getClass(),
				home.elements.elements.get(1).getClass(), home.elements.elements.get(2).getClass(),
				home.elements.elements.get(3).getClass()));
		// Four, not five: the layout entry in the element list was skipped.
		assertEquals(4, home.elements.elements.size());
		assertEquals("1", home.elements.elements.get(0).sortValue);
		assertEquals("card", home.elements.elements.get(0).links.get("cardTemplate").otherData.get("entityName"));
	}

	@Test
	public void contentDocumentsOfEachKind() throws Exception {
		CollectionDescriptor collection = _parser.parseCollection(json("{'entityType':'collection','entityName':'news',"
				+ "'readingPosition':'reset','allowDownload':true,'links':{'self':{'href':'/c/news;version=2'},"
				+ "'elements':{'href':'/c/news/contentElements'},'layout':{'href':'/l/grid;version=1','entityId':'urn:p:layout:grid','entityName':'grid'}}}"));
		// A document parsed on its own is not a shell, unlike the same kind of entity nested in
		// another document.
		assertFalse(collection.isShell);
		assertEquals("reset", collection.readingPosition);
		assertEquals(Boolean.TRUE, collection.allowDownload);
		// The document only links to its elements, so no elements descriptor is built.
		assertNull(collection.elements);
		// A linked layout becomes a shell whose self and latest version are the link.
		LayoutDescriptor linkedLayout = _parser.linkToLayoutDescriptor(collection.links.get("layout"));
		assertTrue(linkedLayout.isShell);
		assertEquals("/l/grid;version=1", linkedLayout.selfHref);
		assertEquals("/l/grid;version=1", linkedLayout.links.get("latestVersion").href);
		assertEquals("grid", linkedLayout.name);

		ArticleDescriptor article = _parser.parseArticle(json("{'entityType':'article','entityName':'a','version':'2',"
				+ "'title':'T','abstract':'Long','keywords':['k1','k2'],'productIds':['p1'],'isAd':true,"
				+ "'accessState':'protected','hideFromBrowsePage':true,'isTrustedContent':true,"
				+ "'availabilityDate':'2024-05-02T00:00:00Z','links':{'self':{'href':'/a;version=2'},"
				+ "'folio':{'href':'/a/manifest.xml'},'contentUrl':{'href':'/a/contents/'},'thumbnail':{'href':'/a/t.png'}}}"));
		// The document's abstract field is read into longAbstract.
		assertEquals("Long", article.longAbstract);
		assertEquals(Arrays.asList("k1", "k2"), article.keywords);
		assertEquals(Collections.singletonList("p1"), article.productIds);
		assertEquals(Boolean.TRUE, article.isAd);
		assertEquals("protected", article.accessState);
		assertEquals(Boolean.TRUE, article.hideFromBrowsePage);
		assertEquals(Boolean.TRUE, article.isTrustedContent);
		// Same epoch-millisecond form as published; a timestamp with no fraction gives a whole
		// number of seconds.
		assertEquals(1714608000000L, article.availabilityDate.getTime());
		assertEquals("/a/manifest.xml", article.links.get("folio").href);

		BannerDescriptor banner = _parser.parseBanner(json("{'entityType':'banner','entityName':'b','tapAction':'webLink',"
				+ "'links':{'self':{'href':'/b'},'webLink':{'href':'http://example.com'}}}"));
		assertEquals("webLink", banner.tapAction);
		assertEquals("http://example.com", banner.links.get("webLink").href);

		DynamicBannerDescriptor dynamicBanner = _parser.parseDynamicBanner(json("{'entityType':'dynamicBanner',"
				+ "'entityName':'d','isTrustedContent':false,'links':{'self':{'href':'/d'},'contentUrl':{'href':'/d/contents/'}}}"));
		assertEquals(Boolean.FALSE, dynamicBanner.isTrustedContent);
		assertEquals("/d/contents/", dynamicBanner.links.get("contentUrl").href);

		ElementsDescriptor page = _parser.parseElements(json("{'totalNumberOfItems':9,'elements':[{'entityType':'article',"
				+ "'entityName':'a','links':{'self':{'href':'/a'}}}],'links':{'next':{'href':'/e?page=3'},'prev':{'href':'/e?page=1'}}}"));
		assertEquals(Integer.valueOf(9), page.totalNumberOfItems);
		// Elements listed in a page are shells, like any nested entity.
		assertTrue(page.elements.get(0).isShell);
		assertEquals("/e?page=3", page.links.get("next").href);
		assertEquals("/e?page=1", page.links.get("prev").href);

		assertEquals(Arrays.asList("p1", "p2"), _parser.parseProductIds(json("{'productIds':['p1','p2']}")));
		// A document without productIds gives an empty list rather than null.
		assertTrue(_parser.parseProductIds(json("{}")).isEmpty());
	}

	@Test
	public void malformedDocumentsAreRejected() throws Exception {
		// Four ways to fail: a top-level array, an unparseable published value, a colour that is
		// not a hex string, and truncated JSON. Each must end in
		// EntityDeliveryServiceParserException, and the empty catch marks the rejection as the
		// expected outcome.
		for (String document : new String[] { "['not an object']", "{'entityName':'x','published':'yesterday'}",
				"{'entityName':'x','backgroundColor':'blue-ish'}", "{'entityName':" }) {
			try {
				_parser.parseCardTemplate(json(document));
				fail("Accepted " + document);
			} catch (EntityDeliveryServiceParserException expected) {
			}
		}
		// For a top-level array, parseProductIds only has to throw some IOException.
		try {
			_parser.parseProductIds(json("[]"));
			fail("Accepted product ids that are not an object");
		} catch (IOException expected) {
		}
	}

	@Test
	public void layoutAndCardTemplateDocumentsDistillToPixelsAndFillTokens() throws Exception {
		LayoutDescriptor layout = _parser.parseLayout(json("{'entityType':'layout','entityName':'grid','cellsPerLine':2,"
				+ "'cellAspectRatio':1.25,'gutter':'10px','backgroundColor':'#80FF0000','useBackgroundImage':true,"
				+ "'cardTemplates':[{'entityName':'card'}]}"));
		assertEquals(Integer.valueOf(2), layout.cellsPerLine);
		assertEquals(1.25f, layout.cellAspectRatio, 0f);
		// The gutter stays a string with its unit; the parser does not convert it to pixels.
		assertEquals("10px", layout.gutter);
		// In #AARRGGBB form the first two digits are alpha, so the colour keeps its 0x80 alpha
		// next to full red.
		assertEquals(Integer.valueOf(Color.argb(0x80, 0xFF, 0, 0)), layout.backgroundColor);
		assertEquals(Boolean.TRUE, layout.useBackgroundImage);
		assertTrue(layout.cardTemplates.get(0).isShell);

		CardTemplateDescriptor desc = _parser.parseCardTemplate(json("{'entityType':'cardTemplate','entityName':'card',"
				+ "'version':'1','width':2,'height':1,'backgroundColor':'#00FF00','blueprint':'image-left',"
				+ "'links':{'self':{'href':'/publication/p/cardTemplate/card;version=1'}},"
				+ "'borders':{'left':{'stroke':'2px','color':'#0000FF'}},"
				+ "'margins':{'left':'5px','right':'5px','bottom':'10%'},"
				+ "'padding':{'left':'10px','top':'2dip','right':'8px'},"
				+ "'image':{'aspectRatio':1.5,'margins':{'right':'5px'},'overlayColor':'#10000000'},"
				+ "'metadataGroup':{'align':'middle','padding':{'left':'3px'},"
				+ "'field1':{'align':'right','fontSize':'12sp','leading':'30px','letterSpacing':'0.1','text':'{{title}} v{{ version }}'}}}"));
		// The document's 'image-left' and 'middle' are mapped to enum constants with different
		// names, as the asserts here and two lines below show.
		assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_LEFT, desc.blueprint);
		assertEquals(Color.GREEN, desc.backgroundColor.intValue());
		assertEquals(Color.BLUE, desc.borders.get(CardTemplate.Layout.LEFT).color);
		// A side with no border in the document gets a default stroke of 0dip rather than null.
		assertEquals("0dip", desc.borders.get(CardTemplate.Layout.RIGHT).stroke);
		assertEquals(CardTemplate.GroupAlignment.CENTER, desc.metadataGroup.align);
		assertEquals(CardTemplate.TextAlignment.RIGHT, desc.metadataGroup.field1.align);
		// A field absent from the document stays null.
		assertNull(desc.metadataGroup.field2);

		// As the browse page does: the stored template distilled for 100 x 80 cells, 10px gutters.
		EntityFactory factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
		CardTemplate template = factory.getOrCreateCardTemplate(desc);
		DisplayMetrics metrics = new DisplayMetrics();
		// Only xdpi and scaledDensity are set; every other metrics field keeps its DisplayMetrics
		// default.
		metrics.xdpi = 320;
		metrics.scaledDensity = 2;
		DistilledCardTemplate distilled = new DistilledCardTemplate();
		CardTemplateDistiller.distill(distilled, template, 100, 80, 0, 10, 2, metrics);
		assertTrue(distilled.initialized);
		// A 2 x 1 card spans 210 x 80; margins (10% of 80 at the bottom) lie inside the span.
		assertEquals(200, distilled.width);
		assertEquals(72, distilled.height);
		// Inside the 2px border and the padding (2dip at 320 dpi is 4px) the image takes the left.
		assertEquals(180, distilled.internalWidth);
		assertEquals(68, distilled.internalHeight);
		assertTrue(distilled.image.isVisible);
		// The image starts after the border and left padding (2 + 10 = 12) and below the top
		// padding (4). It takes the full inner height, 68, and from its 1.5 aspect ratio a width
		// of 68 x 1.5 = 102.
		assertEquals(Arrays.asList(12, 4, 102, 68), Arrays.asList(distilled.image.left, distilled.image.top,
				distilled.image.width, distilled.image.height));
		// The metadata group gets what the image and its right margin leave.
		assertEquals(Arrays.asList(119, 73, 3), Arrays.asList(distilled.metadataGroup.left,
				distilled.metadataGroup.width, distilled.metadataGroup.paddingLeft));
		// Font size and added line height are pinned to what the distiller computes for these
		// metrics; the letter spacing passes through as a float.
		assertEquals(12, distilled.metadataGroup.field1.fontSize);
		assertEquals(6, distilled.metadataGroup.field1.addedLineHeight);
		assertEquals(0.1f, distilled.metadataGroup.field1.letterSpacing, 1e-6f);

		Article article = factory.getOrCreateArticle(_parser.parseArticle(json("{'entityType':'article',"
				+ "'entityName':'tokens','version':'7','title':'Cost $5','published':'2024-05-01T10:00:00Z',"
				+ "'links':{'self':{'href':'/publication/p/article/tokens;version=7'}}}")));
		// Spaces inside a token's braces are allowed, and the $ in the title is copied as plain
		// text, not read as a token.
		assertEquals("Cost $5 v7", ReplacementTokenParser.parseTokenString(desc.metadataGroup.field1.text, article,
				MainApplication.getAppContext()));
		// Splitting with limit -1 keeps trailing empty strings, so three parts come back even when
		// the last two tokens expand to nothing.
		List<String> parts = Arrays.asList(ReplacementTokenParser.parseTokenString("{{published}}|{{unknown}}|{{author}}",
				article, MainApplication.getAppContext()).split("\\|", -1));
		// Dates in the device's date format; unknown tokens and missing values give empty text.
		assertEquals(Arrays.asList(DateFormat.getDateFormat(MainApplication.getAppContext()).format(article.getPublished()),
				"", ""), parts);
	}
}
