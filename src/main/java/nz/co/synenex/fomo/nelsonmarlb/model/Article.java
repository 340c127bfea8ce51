/*
 * Holds one article of dynamic content as an ORMLite row, built from a delivery-service descriptor
 * and changed afterwards only through updateWith or setArticleAndOverlaysXmlParsed. Both writers
 * take the inherited write lock, collect PropertyChange entries for the fields that really differ,
 * release the lock and only then dispatch the changed signal. Getters read under the inherited
 * read lock. The ORMLite Dao is one static instance shared by every article and created lazily
 * from the injected persistence manager. Fields that come from parsing the article documents live
 * in memory only and stay unset until a parsed descriptor arrives.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.AccessState;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.ArticleSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.DynamicContentSharedResource;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.download.RefreshProductIdsOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

/**
 * An article, persisted through ORMLite. The delivery service gives its metadata, access state
 * and manifest link; its tiles, layout and dimensions come from parsing the downloaded article
 * documents and are kept in memory only, so each run parses the article again.
 */
@DatabaseTable
public class Article extends DynamicContent<Article> {
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by every Article instance; null until the first getDao call creates it.
	 */
	static Dao<Article, String> _dao = null;
	/**
	 * Handed out by getDatabaseLock as the monitor for Article database work.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Created on the first call; the static _persistenceManager must be injected by then.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		// On a later call the existing Dao is returned and the persistence manager is not used
		// again.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}
		return _dao;
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;
	@Inject
	HttpUtils _httpUtils;

	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean _hideFromBrowsePage;
	@DatabaseField(columnName = "isLegacyFolioFormat")
	private boolean _isLegacyFolioFormat;
	@DatabaseField(columnName = "isMigrated")
	private boolean _isMigrated;

	// Filled by parsing the article documents; not stored.
	private boolean _isParsed = false;
	/**
	 * Null until parsed data arrives; getTiles turns null into an empty list, so callers never see
	 * null from it.
	 */
	private List<Tile> _tiles = null;
	private LayoutType _layoutPolicy = null;
	private boolean _isFitToScreen = false;
	private boolean _isSmoothscrolling = false;
	private Dimension _dimensions = null;
	private String _articleText = null;
	private boolean _isServedFromPhoneGap = false;

	/**
	 * Used by ORMLite and injection.
	 */
	Article() {}

	/**
	 * All flags default to false and the manifest href stays unset unless the descriptor supplies
	 * them.
	 */
	public Article(ArticleDescriptor desc) {
		super(desc);
		// Sideloaded content stays FREE; otherwise the descriptor's state counts.
		if (!isSideloaded() && desc.accessState != null) {
			_accessState = AccessState.parse(desc.accessState);
		}
		// Only the "folio" link is read; it supplies the manifest href, and any other links are
		// ignored.
		if (desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;
			if (links.containsKey("folio")) {
				_manifestHref = links.get("folio").href;
			}
		}
		// A null Boolean counts as false, so a descriptor that omits a flag gives false rather
		// than failing on unboxing.
		_hideFromBrowsePage = desc.hideFromBrowsePage != null && desc.hideFromBrowsePage;
		_isLegacyFolioFormat = desc.isLegacyFolioFormat != null && desc.isLegacyFolioFormat;
		_isMigrated = desc.isMigrated != null && desc.isMigrated;
		_isServedFromPhoneGap = desc.isServedFromPhoneGap != null && desc.isServedFromPhoneGap;
		// Parsed fields are copied only when the descriptor says it was parsed, so a bare metadata
		// descriptor leaves them null or false.
		applyParsedFields(desc);
	}

	/**
	 * Registers this instance in the object cache so lookups by id return it.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Puts this instance in the cache under its id. If the Dao cannot be obtained, the failure
		// is only logged and the article works uncached.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Article";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseArticle(json);
	}

	/**
	 * Takes delivery-service metadata, new product ids or the result of parsing the article
	 * documents; only the fields the descriptor holds change.
	 */
	@Override
	public List<PropertyChange<Article>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
		// Any other descriptor type is rejected before the lock is taken, so nothing changes and
		// no signal goes out.
		if (!(descriptor instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}
		ArticleDescriptor desc = (ArticleDescriptor) descriptor;

		// The base update runs inside the same write lock, so its changes and the Article-specific
		// ones form one consistent step.
		_writeLock.lock();
		List<PropertyChange<Article>> changes = null;
		try {
			// True suppresses the base class's own dispatch, so listeners get a single combined
			// list in the finally block.
			changes = super.updateWith(key, caller, descriptor, true);
			// The calculated values are captured before anything changes, so getCalculatedChanges
			// can compare them with the values after the update.
			Queue<Object> calculatedProperties = getCalculatedPropertyValues();

			// A missing access state leaves the current one. A change is recorded only when the
			// parsed value differs, for example METERED to FREE.
			if (desc.accessState != null) {
				AccessState accessState = AccessState.parse(desc.accessState);
				if (accessState != _accessState) {
					changes.add(new PropertyChange<Article>(this, "accessState", _accessState, accessState, caller));
					_accessState = accessState;
				}
			}
			if (desc.links != null && desc.links.containsKey("folio")) {
				String manifestHref = desc.links.get("folio").href;
				if (!manifestHref.equals(_manifestHref)) {
					changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, manifestHref, caller));
					_manifestHref = manifestHref;
				}
			}
			// The null check comes before the comparison because comparing a null Boolean with a
			// boolean would throw on unboxing.
			if (desc.hideFromBrowsePage != null && desc.hideFromBrowsePage != _hideFromBrowsePage) {
				changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, desc.hideFromBrowsePage, caller));
				_hideFromBrowsePage = desc.hideFromBrowsePage;
			}
			if (desc.isLegacyFolioFormat != null && desc.isLegacyFolioFormat != _isLegacyFolioFormat) {
				changes.add(new PropertyChange<Article>(this, "isLegacyFolioFormat", _isLegacyFolioFormat, desc.isLegacyFolioFormat, caller));
				_isLegacyFolioFormat = desc.isLegacyFolioFormat;
			}
			if (desc.isMigrated != null && desc.isMigrated != _isMigrated) {
				changes.add(new PropertyChange<Article>(this, "isMigrated", _isMigrated, desc.isMigrated, caller));
				_isMigrated = desc.isMigrated;
			}
			// This is recorded whenever the descriptor carries parsed data, even if the article
			// was already parsed (true to true), so a re-parse still reaches listeners.
			if (desc.isParsed) {
				changes.add(new PropertyChange<Article>(this, "isParsed", _isParsed, true, caller));
				applyParsedFields(desc);
			}

			// Fields the base class derives, whose values moved because of the updates above, are
			// appended as changes.
			changes.addAll(getCalculatedChanges(calculatedProperties, caller));

			// Any change marks the object as not yet saved.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			// Dispatch happens after the unlock so listeners can read the article without
			// deadlock. Because it sits in finally, changes gathered before an exception still go
			// out.
			if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changes);
			}
		}
		return changes;
	}

	/**
	 * Copies what parsing the article documents produced; a descriptor that was not parsed
	 * leaves everything unset.
	 */
	private void applyParsedFields(ArticleDescriptor desc) {
		// Without parsed data this is a no-op, which keeps the constructor's defaults.
		if (!desc.isParsed) {
			return;
		}
		_isParsed = true;
		// The descriptor's list is kept as it is rather than copied.
		_tiles = desc.tiles;
		_layoutPolicy = desc.layoutPolicy;
		_isFitToScreen = desc.isFitToScreen != null && desc.isFitToScreen;
		_isSmoothscrolling = desc.isSmoothscrolling != null && desc.isSmoothscrolling;
		_dimensions = desc.dimensions;
		_articleText = desc.articleText;
	}

	/**
	 * Marks an article whose index is HTML (no article or overlays document) as ready to show.
	 */
	public void setArticleAndOverlaysXmlParsed(ModificationKey key, Object caller, boolean parsed) {
		// The key check runs before locking, so an invalid key changes nothing and sends no
		// signal.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try {
			// Setting the same value twice records nothing, so a repeated call dispatches no
			// signal.
			if (_isParsed != parsed) {
				changes.add(new PropertyChange<Article>(this, "isParsed", _isParsed, parsed, caller));
				_isParsed = parsed;
			}
		} finally {
			_writeLock.unlock();
		}

		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * True once the article documents were parsed (or found not to be needed), not just the
	 * manifest.
	 */
	@Override
	public boolean isParsed() {
		_readLock.lock();
		try {
			return _isParsed;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * True when a metered article may still be shown to a reader without an entitlement.
	 */
	public boolean canPreview() {
		// The entitlement service is consulted only for METERED articles, because the && stops
		// evaluation early for every other state.
		return getAccessState() == AccessState.METERED && _entitlementService.get().canPreview(this);
	}

	/**
	 * The delivery-service path that lists the product ids entitling this article.
	 */
	public String getProductIdsHref() {
		// The path is built from the article's name, not its id.
		return _httpUtils.createGetArticleProductIdsHref(getName());
	}

	/**
	 * Starts fetching the article's product ids.
	 */
	public RefreshProductIdsOperation refreshProductIds() {
		// The operation is started on the shared executor. A DoubleStartException cannot normally
		// happen for a freshly created operation, so it is only logged, and the operation is
		// returned either way.
		RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
		}
		return operation;
	}

	/**
	 * Loaded from the database on the first call.
	 */
	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		// The monitor on the flag lets only one thread load. getAndSet marks the resources loaded
		// before the query runs, so a failed query is not retried on later calls.
		synchronized (_haveLoadedSharedResources) {
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (ArticleSharedResource.DATABASE_LOCK) {
						// The query selects the join rows whose dynamicContent column refers to
						// this article and adds them to the in-memory list.
						_sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
				}
			}
		}

		_readLock.lock();
		try {
			// The internal list itself is returned, not a copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap() {
		_readLock.lock();
		try {
			return _isServedFromPhoneGap;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Empty until the article documents are parsed.
	 */
	public List<Tile> getTiles() {
		_readLock.lock();
		try {
			// When no tiles are set, each call returns a new empty list.
			return _tiles == null ? new ArrayList<Tile>() : _tiles;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen() {
		_readLock.lock();
		try {
			return _isFitToScreen;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling() {
		_readLock.lock();
		try {
			return _isSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public String getArticleText() {
		_readLock.lock();
		try {
			return _articleText;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Lets the base class persist through the shared static Dao.
	 */
	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public String toString() {
		// The hash code tells apart two instances that share an id.
		return "[Article " + getId() + " -- " + hashCode() + "]";
	}
}
