/*
 * Turns a launch `Intent` into a `LoadAt` request and a navigation string, and then resolves a
 * `LoadAt` into the `CollectionElement` the collection view should show. The intent extras decide
 * the load mode: a development content server, a sideload directory, a serialized `LoadAt`, a
 * search query, or the top-level content. Database lookups take the entity class's
 * `DATABASE_LOCK`. The other modes build in-memory collections through `EntityFactory`: empty
 * placeholders, search shells, or a synthetic publication whose collection holds the sideloaded or
 * server-served articles. The sideload and server modes also replace the application-wide
 * publication through `MainApplication.setPublication`. Article directories on disk are classified
 * through the statically injected `ArticleViewUtils`.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.CollectionScrollPosition;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DownloadAndParseArticlesJsonOperation;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;

/**
 * Dagger hands out a single instance of this class per object graph.
 */
@Singleton
public class CollectionViewUtils {

	/**
	 * The constructor is empty and these fields are filled afterwards by the inject adapter, so
	 * they are null until injection finishes.
	 */
	@Inject
	SettingsService _settingsService;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	OperationFactory _operationFactory;

	@Inject
	HttpUtils _httpUtils;

	/**
	 * Static, so it is set once by static injection and shared by every instance; directory
	 * scanning below calls it without a null check.
	 */
	@Inject
	static ArticleViewUtils _articleViewUtils;

	@Inject
	public CollectionViewUtils () {}

	/**
	 * Checks the extras in a fixed order, and the first one present wins: `phonegapServer`, then
	 * `sideload_dir`, then a serialized `load_at`, then `query`. If there are no extras, or none
	 * of these keys is present, it falls back to top-level content. The server and sideload values
	 * are cast to `String`, so an extra of any other type throws `ClassCastException`.
	 */
	@SuppressWarnings("unchecked")
	public LoadAt getLoadAtFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		LoadAt loadAt = null;

		if (extras != null) {
			Object sideloadDir = extras.get("sideload_dir");
			Object phonegapServer = extras.get("phonegapServer");

			// Prefer the phonegap server.
			if (phonegapServer != null) {
				// `execute` returns the parsed list directly, so the download and parse finish on
				// the calling thread before this method returns.
				DownloadAndParseArticlesJsonOperation downloadOp = _operationFactory.createDownloadAndParseArticlesJsonOperation();
				ArrayList<ArticleDescriptor> articleDescriptors = downloadOp.execute((String) phonegapServer); //TODO validate phonegapServer is actually a URL
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String) phonegapServer, articleDescriptors);
			} else if (sideloadDir != null) {
				// `LoadAt` takes a list of directories, so the single extra is wrapped in a
				// one-element list.
				ArrayList<String> sideloadDirs = new ArrayList<String>();
				sideloadDirs.add((String) sideloadDir);
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirs);
			} else if (extras.containsKey("load_at")) {
				loadAt = (LoadAt) extras.getSerializable("load_at");
			} else if (extras.containsKey("query")) {
				String searchString = intent.getStringExtra("query");
				// The cast on `null` picks the constructor overload that takes a `Target`, so the
				// search starts with no child target.
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, searchString, (LoadAt.Target)null);
			}
		}

		if (loadAt == null) {
			// If we got this far, then we couldn't get the LoadAt from the intent, so load the top level collection instead.
			loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
		}

		return loadAt;
	}

	/**
	 * Returns a `navto:` string only for data URIs whose scheme starts with `dps.` and that carry
	 * a usable `entityRef` or `viewRef` for the configured project. In every other case, including
	 * a null intent, it returns null.
	 */
	public String getNavToFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		Uri uri = intent.getData();

		if (uri != null) {
			String scheme = uri.getScheme();

			if (scheme != null && scheme.startsWith("dps.")) {
				// `getQueryParameter` returns the decoded value, so encoded slashes are already
				// plain `/` when the value is split below.
				String entityRef = intent.getData().getQueryParameter("entityRef");
				String viewRef = intent.getData().getQueryParameter("viewRef");
				String articleId = null;
				String viewId = null;

				if (entityRef != null) {
					// Eg, entityRef=publication%2Ftestlb/article/P1NI71.aid
					List<String>segments = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
					// The reference must have exactly four non-empty segments, and the project
					// segment must equal the configured project id exactly; otherwise it is
					// ignored.
					if (segments.size() == 4 && segments.get(0).equals("publication") &&
							segments.get(1).equals(_settingsService.getProjectId()) &&
							segments.get(2).equals("article")) {
						// Anything after the first `;` in the last segment is dropped, so
						// `P1NI71.aid;x` gives `P1NI71.aid`. `omitEmptyStrings` above guarantees
						// this segment is non-empty, so `get(0)` always exists.
						List<String>segmentParts = Splitter.on(';').splitToList(segments.get(3));
						articleId = segmentParts.get(0);
					}
				}
				if (viewRef != null) {
					// Eg, viewRef=publication%2Ftestlb%2Fview%2Flandscaped.view.entity
					List<String>segments = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
					if (segments.size() == 4 && segments.get(0).equals("publication") &&
							segments.get(1).equals(_settingsService.getProjectId()) &&
							segments.get(2).equals("view")) {
						List<String>segmentParts = Splitter.on(';').splitToList(segments.get(3));
						viewId = segmentParts.get(0);
					}
				}

				if (!Strings.isNullOrEmpty(viewId) || !Strings.isNullOrEmpty(articleId)) {
					String navTo = "navto:/";

					if (!Strings.isNullOrEmpty(viewId)) {
						navTo += "/collection/" + viewId;
					}

					if (!Strings.isNullOrEmpty(articleId)) {
						navTo += "/article/" + articleId;
					}

					return navTo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when a lookup fails or the `LoadAt` does not match any supported case. The id
	 * is unboxed before the type is checked, so every `LoadAt` passed in must carry a non-null
	 * collection element id.
	 */
	public CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {
		CollectionElement collectionElement = null;
		LoadAt.Type dataSource = loadAt.getType();

		if (dataSource == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
			//
			// Depending on how we were called, we may simply be linking to the current publication
			// for newLoadAt, in which case we just use the collection element to the top level
			// content of the publication
			//
			int elementId = loadAt.getCollectionElementId().intValue();
			// -1 is the "no specific element" value set by `getLoadAtFromIntent`.
			if (elementId != -1) {
				// A specific element was asked for, so look it up in the database...
				synchronized (CollectionElement.DATABASE_LOCK) {
					try {
						// A missing row returns null, and a `SQLException` is logged; both cases
						// then fall through to the top-level fallback below.
						collectionElement = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
						DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ", loadAt.getCollectionElementId(), collectionElement != null ? collectionElement.getId() : null);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
					}

				}
			}
			if (collectionElement == null) {
				// If no element was found, fall back to the publication's top level content
				collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
				if (collectionElement != null) {
					// This changes the caller's `LoadAt`, so it now records the id that was
					// actually loaded instead of -1.
					loadAt.setCollectionElementId(collectionElement.getId());
				}
			}
		} else {
			//
			// We asked for a specific element, so construct a collection element to retrieve it
			//
			int elementId = loadAt.getCollectionElementId().intValue();
			ArrayList<String> sideloadDirs = loadAt.getSideloadDirs();
			String phonegapServer = loadAt.getPhonegapServer();

			// An element-id type whose id is -1 skips this branch, matches none of the branches
			// below, and ends in the final else, which logs "invalid LoadAt parameters" and
			// returns null.
			if ((dataSource == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT ||
					dataSource == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT ||
					dataSource == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) && elementId != -1) {
				try {
					synchronized (CollectionElement.DATABASE_LOCK) {
						collectionElement = CollectionElement.getDao().queryForId(elementId);
					}
					// A missing row is only logged, and the method returns null for it.
					if (collectionElement == null) {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", elementId);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", elementId);
				}
			} else if (dataSource == LoadAt.Type.LOAD_VIA_GET_ENTITY || dataSource == LoadAt.Type.LOAD_VIA_LOCAL_CACHE) {
				// Wrap an empty dummy collection in a collection element.
				Collection collection = createDummyCollection(false);
				// An empty element list is set so the placeholder collection has no children
				// instead of an unset list.
				ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
				collection.setSideloadedCollectionElements(collectionElements);
				collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
			}
			else if (dataSource == LoadAt.Type.LOAD_VIA_SEARCH) {
				// Builds two levels: the returned element wraps the search shell, and the shell's
				// only child element wraps the new search collection.
				Collection searchShellCollection = createDummyCollection(true);
				Collection collection = createSearchCollection(loadAt.getSearchString());
				ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
				CollectionElement collectionElementUnderSearch = _entityFactory.createCollectionElementForSideloading(searchShellCollection, collection, 0, 0);
				collectionElements.add(collectionElementUnderSearch);
				searchShellCollection.setSideloadedCollectionElements(collectionElements);
				collectionElement = _entityFactory.createCollectionElementForSideloading(null, searchShellCollection, 0, 0);
			}
			else if (dataSource == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
				// Unlike the search case, the returned element wraps the search collection
				// directly, with the shell as its parent, and the shell is given no child list.
				Collection searchShellCollection = createDummyCollection(true);
				Collection collection = getSearchCollection(loadAt.getSearchString());
				collectionElement = _entityFactory.createCollectionElementForSideloading(searchShellCollection, collection, 0, 0);

				// If we have a child target name, scroll to it
				if (loadAt.getChildTarget() != null) {
					// The scroll position is identified by the child target's name.
					NavigationController.ScrollDescriptor scrollDescriptor = new NavigationController.ScrollDescriptor(this, false);
					collectionElement.setScrollPosition(new CollectionScrollPosition(loadAt.getChildTarget().name), scrollDescriptor, false);
				}
			} else if (dataSource == LoadAt.Type.LOAD_VIA_SIDELOADING && sideloadDirs != null) {
				// Extract the articles from the sideload folder...
				ArrayList<String> sideloadArticleDirs = loadAt.getSideloadDirs();
				// The list comes back sorted by article URI, so the loop index below follows that
				// order. For example, `/sdcard/a` becomes element 0 and `/sdcard/b` becomes
				// element 1.
				List<SideloadedArticle> articles = getSideloadingArticlesFromExtras(sideloadArticleDirs);

				// An empty directory or one with no recognized articles leaves the element null
				// and logs an error.
				if (articles != null && !articles.isEmpty()) {
					CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
					// A fresh random UUID serves as id, href and name, so each sideload builds a
					// new collection.
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;

					PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
					publicationDescriptor.links = new HashMap<String, LinkDescriptor>();
					LinkDescriptor selfLinkDescriptor = new LinkDescriptor();
					selfLinkDescriptor.name = "self";
					selfLinkDescriptor.href = _settingsService.getPublicationHref();
					LinkDescriptor latestVersionLinkDescriptor = new LinkDescriptor();
					latestVersionLinkDescriptor.name = "latestVersion";
					latestVersionLinkDescriptor.href = _settingsService.getPublicationHref();
					publicationDescriptor.links.put(selfLinkDescriptor.name, selfLinkDescriptor);
					publicationDescriptor.isShell = false;
					publicationDescriptor.topLevelContent = new HashMap<>();
					publicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
					publicationDescriptor.name =_settingsService.getProjectId();
					publicationDescriptor.publicationId = _settingsService.getProjectId();
					// With project id `testlb` this gives `urn:testlb`, which is also the key
					// passed to `getOrCreateUnversionedReference` below.
					publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
					publicationDescriptor.selfHref = _settingsService.getPublicationHref();
					Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
					UnversionedReference unversionedReference = _entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, publication);
					// Replaces the application-wide publication, so later
					// `MainApplication.getPublication()` calls, including the top-level fallback
					// above, see this synthetic publication.
					MainApplication.setPublication(unversionedReference);

					Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
					ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

					// `i` becomes the element's position inside the collection.
					for (int i = 0; i< articles.size(); i++) {
						SideloadedArticle sideloadedArticle = articles.get(i);

						ArticleDescriptor articleDescriptor = new ArticleDescriptor();
						// The article root is the local file path, and its directory name becomes
						// the article's name and title.
						articleDescriptor.root = new File(sideloadedArticle.uri.getPath());
						articleDescriptor.entityId = UUID.randomUUID().toString();
						articleDescriptor.selfHref = articleDescriptor.entityId;
						articleDescriptor.isLegacyFolioFormat = sideloadedArticle.isLegacyFolioFormat;
						articleDescriptor.isSideloaded = true;
						articleDescriptor.name = articleDescriptor.root.getName();
						articleDescriptor.title = articleDescriptor.name;
						articleDescriptor.links = new HashMap <String, LinkDescriptor>();
						LinkDescriptor articleFolio = new LinkDescriptor();
						// These hrefs are bare file names, with no directory part.
						articleFolio.href = "manifest.xml";
						articleDescriptor.links.put("articleFolio", articleFolio);
						LinkDescriptor contentUrl = new LinkDescriptor();
						contentUrl.href = "Article.xml";
						articleDescriptor.links.put("contentUrl", contentUrl);

						Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
						CollectionElement collectionElementUnderSideLoading = _entityFactory.createCollectionElementForSideloading(collection, article, 0, i);
						collectionElements.add(collectionElementUnderSideLoading);
					}

					collection.setSideloadedCollectionElements(collectionElements);
					collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
				} else {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
				}
			} else if (dataSource == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
					// These descriptors were downloaded and parsed in `getLoadAtFromIntent`; an
					// empty or null list leaves the result null, and unlike sideloading nothing is
					// logged.
					ArrayList<ArticleDescriptor> articleDescriptors = loadAt.getArticleDescriptors();

					if (articleDescriptors != null && !articleDescriptors.isEmpty()) {
						CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
						collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
						collectionDescriptor.entityId = UUID.randomUUID().toString();
						collectionDescriptor.selfHref = collectionDescriptor.entityId;
						collectionDescriptor.name = collectionDescriptor.entityId;
						collectionDescriptor.isSideloaded = true;

						PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
						publicationDescriptor.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor selfLinkDescriptor = new LinkDescriptor();
						selfLinkDescriptor.name = "self";
						selfLinkDescriptor.href = _settingsService.getPublicationHref();
						LinkDescriptor latestVersionLinkDescriptor = new LinkDescriptor();
						latestVersionLinkDescriptor.name = "latestVersion";
						latestVersionLinkDescriptor.href = _settingsService.getPublicationHref();
						publicationDescriptor.links.put(selfLinkDescriptor.name, selfLinkDescriptor);
						publicationDescriptor.isShell = false;
						publicationDescriptor.topLevelContent = new HashMap<>();
						publicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
						publicationDescriptor.name =_settingsService.getProjectId();
						publicationDescriptor.publicationId = _settingsService.getProjectId();
						publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
						publicationDescriptor.selfHref = _settingsService.getPublicationHref();
						Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
						UnversionedReference unversionedReference = _entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, publication);
						MainApplication.setPublication(unversionedReference);

						Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
						ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

						for (int i = 0; i< articleDescriptors.size(); i++) {
							ArticleDescriptor articleDescriptor = articleDescriptors.get(i);

							// The descriptors held by the `LoadAt` are changed in place, and any
							// links they came with are replaced by the single content URL.
							articleDescriptor.isLegacyFolioFormat = false;
							articleDescriptor.isSideloaded = true;
							articleDescriptor.isParsed = true;
							articleDescriptor.isTrustedContent = true;
							articleDescriptor.isServedFromPhoneGap = true;
							articleDescriptor.links = new HashMap <String, LinkDescriptor>();
							LinkDescriptor contentUrl = new LinkDescriptor();
							contentUrl.href = "http://" + phonegapServer + "/" + articleDescriptor.name + "/";
							articleDescriptor.links.put("contentUrl", contentUrl);

							Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
							CollectionElement collectionElementUnderSideLoading = _entityFactory.createCollectionElementForSideloading(collection, article, 0, i);
							collectionElements.add(collectionElementUnderSideLoading);
						}

						collection.setSideloadedCollectionElements(collectionElements);
						collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
					}
			} else {
				// Reached for sideloading without a directory list, for element-id types with id
				// -1, and for any other type; the method then returns null.
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
			}
		}
		return collectionElement;
	}

	/**
	 * Returns null when the `LoadAt` has no publication id, when the row is missing, or when the
	 * query throws; in the last case the `SQLException` is swallowed without logging.
	 */
	public UnversionedReference<Publication> getPublicationFromLoadAt(LoadAt loadAt) {
		UnversionedReference unversionedReference = null;
		Publication publication;
		String publicationId = loadAt.getPublicationId();

		if (publicationId != null) {
			synchronized(Publication.DATABASE_LOCK) {
				try {
					publication = Publication.getDao().queryForId(publicationId);
				} catch (SQLException e) {
					publication = null;
				}
			}
			if (publication != null) {
				unversionedReference = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
			}
		}
		return unversionedReference;
	}

	/**
	 * Returns null for a missing id, a missing row or a `SQLException`, and nothing is logged in
	 * any of these cases.
	 */
	public CollectionElement getTopLevelCollectionElementFromLoadAt(LoadAt loadAt) {
		Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
		CollectionElement collectionElement;

		if (topLevelCollectionElementId != null) {
			synchronized (CollectionElement.DATABASE_LOCK) {
				try {
					collectionElement = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
				} catch (SQLException e) {
					collectionElement = null;
				}
			}
		} else {
			collectionElement = null;
		}
		return collectionElement;
	}

	/**
	 *  Need a dummy, because our representational model requires a collection under which to finagle our
	 *  real collection or search collection.
	 */
	private Collection createDummyCollection(boolean isSearch) {
		// The UUID is reused as id, href and name, so two calls never produce descriptors with the
		// same id. `isSearch` marks the shell used by the search modes.
		CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
		collectionDescriptor.entityId = UUID.randomUUID().toString();
		collectionDescriptor.selfHref = collectionDescriptor.entityId;
		collectionDescriptor.name = collectionDescriptor.entityId;
		collectionDescriptor.isSideloaded = true;
		collectionDescriptor.isSearch = isSearch;

		return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
	}

	/**
	 * The collection is built as a shell whose href is the search URL for the keyword, and
	 * `createSearch` is used rather than the get-or-create path.
	 */
	private Collection createSearchCollection(String keyword) {
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.isShell = true;
		searchCollectionDescriptor.entityId = UUID.randomUUID().toString();
		searchCollectionDescriptor.selfHref = _httpUtils.createSearchHref(keyword);
		searchCollectionDescriptor.name = searchCollectionDescriptor.entityId;
		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = keyword;
		return _entityFactory.createSearch(searchCollectionDescriptor);
	}

	/**
	 *  This is the collection we're actually searching for.  This collectionDescriptor belongs
	 *  under a dummy collection.
	 */
	private Collection getSearchCollection(String keyword) {
		// The descriptor carries no entity id or name; only the search href and keyword identify
		// it.
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.selfHref = _httpUtils.createSearchHref(keyword);
		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = keyword;
		return _entityFactory.getOrCreateFilteredCollection(searchCollectionDescriptor);
	}

	/**
	 * Returns null only when the argument is null; otherwise it returns a list, possibly empty,
	 * sorted by article URI.
	 */
	private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object articlesObject) {
		ArrayList<SideloadedArticle> result = null;

		if (articlesObject == null) {
			DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER , "Sideload directory was null");
		} else {
			result = new ArrayList<SideloadedArticle>();
			// Each entry's `toString()` is used as a path, and each path is scanned on its own, so
			// articles from several directories end up in one list.
			if (articlesObject instanceof ArrayList<?>) {
				ArrayList<?> array = ((ArrayList<?>)articlesObject);
				for (Object file : array) {
					File sourceFile = new File(file.toString());
					result.addAll(getSideloadedArticlesFromFile(sourceFile));
				}
			} else {
				File sourceFile = new File(articlesObject.toString());
				result.addAll(getSideloadedArticlesFromFile(sourceFile));
			}
			// Sorting uses `SideloadedArticle.compareTo`, which orders by URI.
			Collections.sort(result);
		}

		return result;
	}

	/**
	 * Handles two cases. If the directory is itself an article, it returns one entry. If it holds
	 * a collection of articles, it returns one entry per direct child that is an article; nested
	 * collections and unrecognized entries are skipped. Any other directory type gives an empty
	 * list.
	 */
	private List<SideloadedArticle> getSideloadedArticlesFromFile(File sourceFile) {
		ArticleViewUtils.DirectoryType sideloadedDirectoryType;
		ArrayList<SideloadedArticle> results = new ArrayList<SideloadedArticle>();

		sideloadedDirectoryType = _articleViewUtils.getSideloadedDirectoryType(sourceFile);
		switch (sideloadedDirectoryType) {
			case FOLIO_ARTICLE:
			case JUPITER_ARTICLE:
				Uri articleRoot = Uri.fromFile(sourceFile);
				// Only the folio type is marked as legacy format; the other article type is not.
				boolean isLegacyFolio = (sideloadedDirectoryType == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE);
				results.add(new SideloadedArticle(articleRoot, isLegacyFolio));
				break;
			case ARTICLE_COLLECTION:
				// `listFiles` returns null if the path is not a directory or cannot be read, and
				// then the result stays empty.
				File[] articles = sourceFile.listFiles();
				if (articles != null) {
					for (File article : articles) {
						ArticleViewUtils.DirectoryType articleType = _articleViewUtils.getSideloadedDirectoryType(article);
						switch (articleType) {
							case FOLIO_ARTICLE:
								results.add(new SideloadedArticle(Uri.fromFile(article), true));
								break;
							case JUPITER_ARTICLE:
								results.add(new SideloadedArticle(Uri.fromFile(article), false));
								break;
							default:
								break;
						}
					}
				}
				break;
			default:
				break;
		}

		return results;
	}

	/**
	 * Pairs an article root URI with its format flag; instances are ordered by URI so sideloaded
	 * articles get a stable element order.
	 */
	private final class SideloadedArticle implements Comparable<SideloadedArticle> {

		public final Uri uri;
		public final boolean isLegacyFolioFormat;

		public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
			this.uri = uri;
			this.isLegacyFolioFormat = isLegacyFolioFormat;
		}

		@Override
		public int compareTo(SideloadedArticle other) {
			return this.uri.compareTo(other.uri);
		}
	}
}
