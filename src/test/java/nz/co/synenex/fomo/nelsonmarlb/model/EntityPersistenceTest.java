/*
 * Builds entities from small JSON documents through the app's parser and EntityFactory, persists
 * them, and reads them back through the static ORMLite DAOs after their object caches are cleared,
 * so assertions see what the database holds rather than objects still in memory. setUp takes the
 * parser and factory from the application's Dagger graph. The helpers give each publication or
 * article a self href fixed by its name and version, so a repeated call leads back to a row
 * already stored. Background writes and purges are awaited by polling a condition, and a full disk
 * is simulated through Robolectric's StatFs shadow.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import static nz.co.synenex.fomo.nelsonmarlb.model.EntityDeliveryServiceParserTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import dagger.ObjectGraph;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationManager;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.helpers.CollectionDependencyHelper;
import nz.co.synenex.fomo.nelsonmarlb.operation.purge.PurgeManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DatabaseUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

/**
 * Entities made from delivery-service documents through the app's parser and EntityFactory,
 * stored through ApplicationOpenHelper's DAOs and found again, and the rules the model keeps on
 * versions, operation ownership and purging.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityPersistenceTest {
	/**
	 * The application's Dagger graph; every collaborator the tests use, from the parser to
	 * DatabaseUtils, OperationManager and PurgeManager, is fetched from it rather than
	 * constructed.
	 */
	private ObjectGraph _graph;
	private EntityDeliveryServiceParser _parser;
	private EntityFactory _factory;

	@Before
	public void setUp() {
		_graph = MainApplication.getApplication().getApplicationGraph();
		_parser = _graph.get(EntityDeliveryServiceParser.class);
		_factory = _graph.get(EntityFactory.class);
	}

	@Test
	public void publicationWithCollectionAndArticleIsStoredAndFoundAgain() throws Exception {
		// The shell publication and its reference, as the app makes them before the first download.
		Publication shell = _factory.createPublication("rt", "/publication/rt");
		// The reference taken on the next line is the one every version with this entity id
		// shares; the database later returns it by id urn:rt with the full version as current.
		shell.persist();
		UnversionedReference<Publication> reference = shell.getPublication();

		// The refreshed publication (EntityRefreshOperation): a full version replaces the shell at once.
		Publication publication = (Publication) _factory.getOrCreateEntity(_parser.parsePublication(json(
				"{'entityType':'publication','entityId':'urn:rt','entityName':'rt','version':'2','socialSharingEnabled':true,"
				+ "'links':{'self':{'href':'/publication/rt;version=2'},'latestVersion':{'href':'/publication/rt'},"
				+ "'topLevelContentBrowsePage':{'href':'/publication/rt/collection/home','entityId':'urn:rt:collection:home','entityName':'home'}}}")));
		publication.persist();
		reference.setLatest(publication);
		// Because the current version was only a shell, setLatest makes the full version current
		// at once; when a full version is current, the newer one only waits as latest instead.
		assertSame(publication, reference.getCurrent());
		// The top-level link carries no version, so the factory makes a shell collection from it
		// whose latest-version href is that link's href; it is the entity the dependency helper
		// refreshes below.
		FilteredCollection shellHome = (FilteredCollection) publication.getTopLevelContent().getContentElement();
		assertTrue(shellHome.isShell());
		assertEquals("/publication/rt/collection/home", shellHome.getLatestVersionHref());

		// The refreshed collection (CollectionRefreshOperation): its layout and card template are stored
		// first, then its new version, whose elements bring the article, replaces the shell.
		CollectionDescriptor homeDesc = _parser.parseCollection(json("{'entityType':'collection',"
				+ "'entityId':'urn:rt:collection:home','entityName':'home','version':'1','title':'Home',"
				+ "'links':{'self':{'href':'/publication/rt/collection/home;version=1'},'latestVersion':{'href':'/publication/rt/collection/home'}},"
				+ "'layout':{'entityType':'layout','entityName':'grid','version':'1','isShell':false,'cellsPerLine':2,"
				+ "'links':{'self':{'href':'/publication/rt/layout/grid;version=1'}}},"
				+ "'cardTemplates':[{'entityType':'cardTemplate','entityName':'card','version':'1','isShell':false,'width':1,'height':1,"
				+ "'blueprint':'no-image','margins':{'left':'4px'},'links':{'self':{'href':'/publication/rt/cardTemplate/card;version=1'}}}],"
				+ "'elements':{'totalNumberOfItems':1,'elements':[{'entityType':'article','entityId':'urn:rt:article:story',"
				+ "'entityName':'story','version':'3','title':'Story','accessState':'protected','sortValue':'a',"
				+ "'links':{'self':{'href':'/publication/rt/article/story;version=3'},"
				+ "'cardTemplate':{'href':'/publication/rt/cardTemplate/card;version=1','entityName':'card'}}}]}}"));
		// The element's cardTemplate link names the card template by its self href, and the stored
		// card template is the row the element is later matched to.
		_graph.get(CollectionDependencyHelper.class).updateDependencies(homeDesc, shellHome, false, true);
		final Entity<?> home = _factory.getOrCreateEntity(homeDesc);
		home.persist();
		// The collection's reference is looked up by its entity id; as with the publication, the
		// shell being current lets the new version become current at once.
		UnversionedReference<Entity> homeReference = UnversionedReference.getDao().queryForId("urn:rt:collection:home");
		homeReference.setLatest(home);
		assertSame(home, homeReference.getCurrent());

		// Some rows are written in the background; then the database alone gives it all back.
		final String publicationId = publication.getId();
		// Each poll goes through loadHome, which clears the caches first, so an object still in
		// memory cannot satisfy the check before its rows are written.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				FilteredCollection loaded = loadHome();
				UnversionedReference<?> stored = UnversionedReference.getDao().queryForId("urn:rt");
				return loaded != null && loaded.getId().equals(home.getId())
						&& !loaded.getLayout().getCardTemplates().isEmpty()
						&& stored != null && stored.getCurrent().getId().equals(publicationId);
			}
		});
		// With every cache cleared, the next query builds new objects, which assertNotSame then
		// proves.
		clearObjectCaches();
		Publication loaded = (Publication) UnversionedReference.getDao().queryForId("urn:rt").getCurrent();
		assertNotSame(publication, loaded);
		assertEquals("2", loaded.getVersion());
		assertFalse(loaded.isShell());
		assertTrue(loaded.isSocialSharingEnabled());
		FilteredCollection loadedHome = loadHome();
		assertEquals("Home", loadedHome.getTitle());
		assertFalse(loadedHome.isShell());
		// The document's cellsPerLine of 2 comes back through getCellsPerRow as 2.
		assertEquals(2, loadedHome.getLayout().getCellsPerRow());
		CardTemplate card = loadedHome.getLayout().getCardTemplates().get(0).getCardTemplate();
		assertEquals("card", card.getName());
		// The document's blueprint value no-image is stored and read back as METADATA_ONLY.
		assertEquals(CardTemplate.CardBlueprint.METADATA_ONLY, card.getBlueprint());
		assertEquals("4px", card.getMargin(CardTemplate.Layout.LEFT));
		// The single element sits in the leading chunk, matching totalNumberOfItems of 1 in the
		// elements block.
		CollectionElement element = loadedHome.getChunks().getLeadingChunk().getElements().get(0);
		assertEquals("a", element.getSortValue());
		// The element's template is the same stored row as the layout's card template, matched
		// through the card template's self href.
		assertEquals(card.getId(), element.getCardTemplate().getId());
		Article article = (Article) element.getContentElement();
		assertEquals("Story", article.getTitle());
		assertEquals("3", article.getVersion());
		assertEquals(AccessState.PROTECTED, article.getAccessState());
	}

	@Test
	public void aShellRefreshedWithItsOwnHrefIsCompletedInPlace() throws Exception {
		// A shell named by a link; its refresh answers with the same self href (EntityRefreshOperation's
		// isSame branch), so the row is updated under the refresh's key rather than replaced.
		final Article article = _factory.getOrCreateArticle("inplace");
		// Persisted as a shell first, so the refresh updates an existing row; isSame holds because
		// the descriptor reuses the article's own self href.
		article.persist();
		final ArticleDescriptor full = _parser.parseArticle(json("{'entityType':'article','entityName':'inplace',"
				+ "'version':'2','title':'Full','accessState':'metered','productIds':['p1'],"
				+ "'links':{'self':{'href':'" + article.getSelfHref() + "'},'folio':{'href':'/inplace/manifest.xml'}}}"));
		assertTrue(article.isSame(full));
		// Its edge auth token (the server's clock an hour ahead, ten minutes left) stays with the row.
		long sent = 1714557600000L;
		full.edgeAuthToken = "token";
		full.edgeAuthTokenScope = "scope";
		full.edgeAuthTokenExpiration = (sent + 3600000L) / 1000 + 600;
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(full, sent, sent + 3600000L);
		// Collects the property names from the article's change signal, so the test can see which
		// fields the in-place update touched.
		final List<String> changed = new ArrayList<String>();
		article.getChangedSignal().add(new Signal.Handler<List<PropertyChange<Article>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Article>> changes) {
				for (PropertyChange<Article> change : changes) {
					changed.add(change.getPropertyName());
				}
			}
		});
		final OperationManager operationManager = _graph.get(OperationManager.class);
		// A minimal state-changing operation: the instance initializer gives it the graph's
		// OperationManager, and doWork updates the article with the operation's own key.
		Operation<Void> refresh = new Operation<Void>(true) {
			{
				_operationManager = operationManager;
			}

			@Override
			protected void doWork() throws Throwable {
				article.updateWith(_key, this, full, false);
				article.persist();
			}
		};
		// Ownership is set before run, so the key doWork passes is the one the article accepts.
		refresh.setOwner(article);
		// run works on the calling thread, so its outcome, including any throwable, can be checked
		// on the next line.
		refresh.run();
		assertNull(refresh.getThrowable());
		// containsAll allows more changed names than these; the list only has to include each
		// field the full document brings.
		assertTrue(changed.containsAll(Arrays.asList("isShell", "version", "title", "productIds", "accessState", "manifestHref")));

		clearObjectCaches();
		// Read by id after the caches are cleared, so every value below comes from the row the
		// refresh wrote.
		Article loaded = Article.getDao().queryForId(article.getId());
		assertNotSame(article, loaded);
		assertFalse(loaded.isShell());
		assertEquals("Full", loaded.getTitle());
		assertEquals(AccessState.METERED, loaded.getAccessState());
		assertEquals(Arrays.asList("p1"), loaded.getProductIds());
		assertEquals("/inplace/manifest.xml", loaded.getManifestHref());
		EdgeAuthToken token = loaded.getEdgeAuthToken();
		assertEquals(Arrays.asList("token", "scope"), Arrays.asList(token.token, token.scope));
		assertEquals(Arrays.asList(sent / 1000, 600L), Arrays.asList(token.timestamp, token.duration));
	}

	@Test
	public void newerVersionsReplaceTheCurrentOneByTheRules() throws Exception {
		// A full current version stays until the update is taken; the newer one waits as latest.
		Publication v1 = publication("vr", 1), v2 = publication("vr", 2), v3 = publication("vr", 3);
		UnversionedReference<Publication> reference = v1.getPublication();
		reference.setLatest(v2);
		assertSame(v1, reference.getCurrent());
		assertSame(v2, reference.getLatest());
		assertTrue(reference.canUpdate());
		// update(false) promotes the waiting latest version to current; with nothing newer waiting
		// afterwards, canUpdate turns false.
		reference.update(false);
		assertSame(v2, reference.getCurrent());
		assertFalse(reference.canUpdate());
		// With auto update asked for, the next version is taken at once, once.
		reference.setTryAutoUpdate(true);
		reference.setLatest(v3);
		assertSame(v3, reference.getCurrent());
		assertFalse(reference.shouldTryAutoUpdate());

		// Versions are rows of their own; the same self href is the same row.
		String entityId = _factory.generateEntityId(EntityType.ARTICLE, "vs");
		Article older = article("vs", 1, "'entityId':'" + entityId + "','published':'2024-05-01T10:00:00Z',");
		Article newer = article("vs", 2, "'entityId':'" + entityId + "','published':'2024-05-03T10:00:00Z',");
		older.persist();
		newer.persist();
		clearObjectCaches();
		// The same name and version 1 give older's self href, so the factory returns that stored
		// row and ignores the new title; older had no title, hence null.
		Article found = article("vs", 1, "'title':'ignored',");
		assertEquals(older.getId(), found.getId());
		assertNull(found.getTitle());
		DatabaseUtils databaseUtils = _graph.get(DatabaseUtils.class);
		assertEquals(newer.getId(), databaseUtils.getLatestArticleByName("vs").getId());
		// Lists the article's other versions without the one passed in, so here only older.
		assertEquals(1, databaseUtils.getOtherVersionDynamicContent(newer).size());
		assertEquals(older.getId(), databaseUtils.getOtherVersionDynamicContent(newer).get(0).getId());

		// A shell collection named again with another version is updated in place.
		FilteredCollection shell = _factory.getOrCreateFilteredCollection("vc");
		FilteredCollection again = _factory.getOrCreateFilteredCollection(_parser.parseCollection(json(
				"{'entityType':'collection','entityName':'vc','version':'5','isShell':true,'title':'Renamed',"
				+ "'links':{'self':{'href':'" + shell.getSelfHref() + "'}}}")));
		assertSame(shell.getEdsCollection(), again.getEdsCollection());
		assertEquals("5", again.getVersion());
		assertEquals("Renamed", again.getTitle());
	}

	@Test
	public void aNewerPublicationWithoutTopLevelContentIsComparedByItsFields() throws Exception {
		// An update check compares the current version with the newest document; neither names top-level content.
		Publication current = publication("nt", 1);
		assertTrue(current.isSimilar(_parser.parsePublication(json("{'entityType':'publication','entityId':'urn:nt',"
				+ "'entityName':'nt','version':'2','links':{'self':{'href':'/publication/nt;version=2'}}}"))));
	}

	@Test
	public void onlyTheRunningStateChangingOperationMayChangeAnEntity() throws Exception {
		Article article = article("owned", 1, "");
		article.persist();
		try {
			// A freshly made ModificationKey belongs to no operation, so the setter must refuse it
			// with IllegalArgumentException; any other outcome fails the test.
			article.setLastAccessedTime(new ModificationKey(), 1L);
			fail("Changed without the owner's key");
		} catch (IllegalArgumentException expected) {
		}

		OperationFactory operations = _graph.get(OperationFactory.class);
		// Creating the operation is enough to make it the article's state-changing operation,
		// before it is even started.
		Operation<?> first = operations.createUpdateAccessedTimeOperation(article, 100L);
		assertSame(first, article.getCurrentStateChangingOperation());
		// A second one waits while the first holds the entity, then gets the (new) key.
		Operation<?> second = operations.createUpdateAccessedTimeOperation(article, 200L);
		// The second operation is started but cannot take the article while first is current,
		// which the next assertion checks.
		second.start();
		assertSame(first, article.getCurrentStateChangingOperation());
		// Runs on this thread; once first completes, it releases the article and the waiting
		// second operation takes it.
		first.run();
		assertEquals(OperationState.COMPLETED, first.getState());
		assertNull(first.getThrowable());
		// Blocks until second finishes; its 200 replaces first's 100, and afterwards no operation
		// holds or is queued on the article.
		second.waitForCompletion();
		assertNull(second.getThrowable());
		assertEquals(200L, article.getLastAccessedTime());
		assertNull(article.getCurrentStateChangingOperation());
		assertTrue(article.getCurrentOperations().isEmpty());
	}

	@Test
	public void aFullDiskPurgesOnlyDownloadedContentNothingHoldsOn() throws Exception {
		// Registers external storage with 100 blocks, none free and none available, so storage
		// reads as full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		final PurgeManager purgeManager = _graph.get(PurgeManager.class);
		Article pinned = downloaded("pinned"), shown = downloaded("shown");
		final Article idle = downloaded("idle");
		// pinned's blocker is registered with true and shown's with false; only shown's is removed
		// later, and pinned must survive both purges.
		purgeManager.registerPurgeBlocker(pinned, this, true);
		purgeManager.registerPurgeBlocker(shown, this, false);

		// The purge works in the background, so the test polls until the idle article's folder is
		// gone.
		purgeManager.onDiskFullFailure();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !idle.getRoot().exists();
			}
		});
		assertTrue(pinned.getRoot().exists());
		assertTrue(shown.getRoot().exists());

		// Content let go of by what showed it can be purged again; pinned content stays.
		purgeManager.unregisterPurgeBlocker(shown, this, false, false);
		// shown is not final, so its root is captured in a final local for the anonymous Callable.
		final File shownRoot = shown.getRoot();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A purge is requested on every poll rather than once, so the wait does not depend
				// on a single purge pass seeing the removed blocker.
				purgeManager.onDiskFullFailure();
				return !shownRoot.exists();
			}
		});
		assertTrue(pinned.getRoot().exists());
	}

	/**
	 * For example, name vr and version 2 give entity id urn:vr and self href
	 * /publication/vr;version=2; no top-level content is linked.
	 */
	private Publication publication(String name, int version) throws Exception {
		return (Publication) _factory.getOrCreateEntity(_parser.parsePublication(json("{'entityType':'publication',"
				+ "'entityId':'urn:" + name + "','entityName':'" + name + "','version':'" + version + "',"
				+ "'links':{'self':{'href':'/publication/" + name + ";version=" + version + "'}}}")));
	}

	/**
	 * fields is spliced in just before links, so it must be empty or end with a comma, as in
	 * 'title':'x',. The same name and version lead back to a stored row, as the ignored-title case
	 * shows.
	 */
	private Article article(String name, int version, String fields) throws Exception {
		return _factory.getOrCreateArticle(_parser.parseArticle(json("{'entityType':'article','entityName':'" + name
				+ "','version':'" + version + "'," + fields + "'links':{'self':{'href':'/publication/mt/article/" + name
				+ ";version=" + version + "'}}}")));
	}

	/** A stored article whose files are on disk, as a download leaves it. */
	private Article downloaded(String name) throws Exception {
		// mkdirs and createNewFile are both asserted true, so no folder may exist yet for this
		// name; the files are on disk before the row is persisted.
		Article article = article(name, 1, "");
		assertTrue(new File(article.getRoot(), "index.html").getParentFile().mkdirs());
		assertTrue(new File(article.getRoot(), "index.html").createNewFile());
		article.persist();
		return article;
	}

	/**
	 * Clears the caches first, so each call, including each poll in await, reads the collection
	 * anew; null until the reference row has been written.
	 */
	private static FilteredCollection loadHome() throws SQLException {
		clearObjectCaches();
		UnversionedReference<?> reference = UnversionedReference.getDao().queryForId("urn:rt:collection:home");
		return reference == null ? null : (FilteredCollection) reference.getCurrent();
	}

	/**
	 * Forgets every loaded object, so the next query reads the database. The DAOs are static and
	 * keep the cache they were made with, so each one's cache is cleared.
	 */
	private static void clearObjectCaches() throws SQLException {
		// Every entity type the tests read back is listed; a type left out would hand back its
		// cached object, and the assertNotSame checks would then fail.
		for (Dao<?, ?> dao : Arrays.<Dao<?, ?>>asList(Publication.getDao(), Collection.getDao(),
				FilteredCollectionData.getDao(), Layout.getDao(), CardTemplate.getDao(), LayoutCardTemplate.getDao(),
				Article.getDao(), PagedChunk.getDao(), CollectionElement.getDao(), UnversionedReference.getDao())) {
			dao.getObjectCache().clearAll();
		}
	}

	/**
	 * Calls the condition every 20 ms until it returns true, failing with Timed out waiting once
	 * 10,000 ms have passed; the condition is checked before the deadline, so a success on the
	 * last poll still counts.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("Timed out waiting", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
