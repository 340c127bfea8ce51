package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EdgeAuthToken;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.UnversionedReference;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Base of every delivery-service entity stored through ORMLite. The row id is "Type::::selfHref",
 * so each version of an entity (each self href) has its own row. Reads take _readLock, updates
 * take _writeLock, and any change clears _persisted so the next persist() writes the row.
 * Operations run on an entity register with it; one state-changing operation at a time holds the
 * modification key that updates must present.
 *
 * Not abstract: ORMLite builds bare Entity stubs holding only the id for foreign fields typed by
 * Entity (UnversionedReference), so getType() falls back to the id's type prefix.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {
	/**
	 * getType() splits the id on this, so type names must not contain it: "Article::::x" gives
	 * "Article".
	 */
	public static final String ID_SEPARATOR = "::::";

	@Inject
	OperationFactory _operationFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	SignalFactory _signalFactory;

	/**
	 * A thread holding the read lock cannot take the write lock, so nothing that updates may be
	 * called while reading, for instance from inside persist().
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * False while the object holds changes the database lacks.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Not a column: every instance, new or loaded, starts false.
	 */
	protected boolean _hasPostConstructed = false;
	/**
	 * Serialises refresh() so concurrent callers share one refresh operation.
	 */
	protected final Object _refreshLock = new Object();

	/**
	 * Created in postConstruct; null before.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	/**
	 * Keeps the registered operations and checks modification keys.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	@DatabaseField(id = true, columnName = "id")
	protected String _id;
	@DatabaseField(columnName = "entityId")
	protected String _entityId;
	@DatabaseField(columnName = "name")
	protected String _name;
	@DatabaseField(columnName = "version")
	protected String _version;
	@DatabaseField(columnName = "publicationId")
	protected String _publicationId;
	@DatabaseField(columnName = "selfHref")
	protected String _selfHref;
	@DatabaseField(columnName = "latestVersionHref")
	protected String _latestVersionHref;
	@DatabaseField(columnName = "published")
	protected Date _published;
	@DatabaseField(columnName = "created")
	protected Date _created;
	@DatabaseField(columnName = "modified")
	protected Date _modified;
	@DatabaseField(columnName = "isShell")
	protected boolean _isShell;
	@DatabaseField(columnName = "isSideloaded")
	protected boolean _isSideloaded;
	@DatabaseField(columnName = "edgeAuthToken")
	protected String _edgeAuthToken;
	@DatabaseField(columnName = "edgeAuthTokenTimestamp")
	protected long _edgeAuthTokenTimestamp;
	@DatabaseField(columnName = "edgeAuthTokenDuration")
	protected long _edgeAuthTokenDuration;
	@DatabaseField(columnName = "edgeAuthTokenScope")
	protected String _edgeAuthTokenScope;

	/**
	 * The token object handed out, kept so an invalidation sticks for this instance; rebuilt
	 * from the columns after a reload.
	 */
	private EdgeAuthToken _edgeAuthTokenObject = null;

	/**
	 * Used by ORMLite and injection; the fields come from the row.
	 */
	Entity() {}

	protected Entity(EntityDescriptor desc) {
		_selfHref = desc.selfHref;
		// getType() runs here before the subclass's own fields are set, so an override must not
		// depend on them.
		_id = getType() + ID_SEPARATOR + desc.selfHref;
		_entityId = desc.entityId;
		_name = desc.name;
		_version = desc.version;
		_publicationId = desc.publicationId;
		_published = desc.published;
		_created = desc.created;
		_modified = desc.modified;
		// A null isShell counts as false.
		_isShell = desc.isShell != null && desc.isShell;
		_isSideloaded = desc.isSideloaded;
		_latestVersionHref = getLatestVersionHrefFromDesc(desc);
		// Without a token the token fields stay null and zero.
		if (desc.edgeAuthToken != null) {
			setEdgeAuthTokenFields(desc);
		}
	}

	/**
	 * Runs once after injection, for new and for loaded entities alike.
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// getChangedSignal() returns null until this has run.
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		// Keeps postConstruct to one run per instance.
		return !_hasPostConstructed;
	}

	/**
	 * The type name that prefixes the id; subclasses return their own. A bare stub loaded for a
	 * foreign field reads it from its id.
	 */
	public String getType() {
		// Element 0 is the prefix even if the self href itself contains the separator.
		return _id == null ? null : _id.split(ID_SEPARATOR)[0];
	}

	/**
	 * Parses a delivery-service document of this entity's kind. A bare stub parses nothing.
	 */
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return null;
	}

	/**
	 * Applies the common descriptor fields; a null field leaves the value as it is. The caller
	 * must hold the modification key. Returns a list the subclass adds its own changes to; the
	 * subclass dispatches the whole list (unless suppressChangeSignal), so this sends nothing.
	 */
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// Checked before the lock is taken; a wrong key changes nothing.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// A null field in the descriptor means not sent; an equal value records no change.
			if (desc.name != null && !desc.name.equals(_name)) {
				changes.add(new PropertyChange<T>((T) this, "name", _name, desc.name, caller));
				_name = desc.name;
			}
			if (desc.entityId != null && !desc.entityId.equals(_entityId)) {
				changes.add(new PropertyChange<T>((T) this, "entityId", _entityId, desc.entityId, caller));
				_entityId = desc.entityId;
			}
			if (desc.version != null && !desc.version.equals(_version)) {
				changes.add(new PropertyChange<T>((T) this, "version", _version, desc.version, caller));
				_version = desc.version;
			}
			if (desc.published != null && !desc.published.equals(_published)) {
				changes.add(new PropertyChange<T>((T) this, "published", _published, desc.published, caller));
				_published = desc.published;
			}
			if (desc.created != null && !desc.created.equals(_created)) {
				changes.add(new PropertyChange<T>((T) this, "created", _created, desc.created, caller));
				_created = desc.created;
			}
			if (desc.modified != null && !desc.modified.equals(_modified)) {
				changes.add(new PropertyChange<T>((T) this, "modified", _modified, desc.modified, caller));
				_modified = desc.modified;
			}
			// A full descriptor turns a shell into a complete entity.
			if (desc.isShell != null && desc.isShell != _isShell) {
				changes.add(new PropertyChange<T>((T) this, "isShell", _isShell, desc.isShell, caller));
				_isShell = desc.isShell;
			}
			String latestVersionHref = getLatestVersionHrefFromDesc(desc);
			if (latestVersionHref != null && !latestVersionHref.equals(_latestVersionHref)) {
				changes.add(new PropertyChange<T>((T) this, "latestVersionHref", _latestVersionHref, latestVersionHref, caller));
				_latestVersionHref = latestVersionHref;
			}
			// A new token is stored without a change notice; it only matters to requests.
			if (desc.edgeAuthToken != null) {
				setEdgeAuthTokenFields(desc);
				// Clears the flag even when no change is recorded, so the token still reaches the
				// database.
				_persisted.set(false);
			}

			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		return changes;
	}

	/**
	 * True when the descriptor describes this very row: same type and self href.
	 */
	public boolean isSame(EntityDescriptor desc) {
		// Compares with the id the constructor would build from this descriptor.
		return getId().equals(getType() + ID_SEPARATOR + desc.selfHref);
	}

	/**
	 * True when the descriptor needs no new entity; subclasses widen this to descriptors whose
	 * differences do not matter to them.
	 */
	public boolean isSimilar(EntityDescriptor desc) {
		return isSame(desc);
	}

	/**
	 * Publications, collections and shared resources are reached through an UnversionedReference
	 * that moves to newer versions; every other entity is used at the version it was created
	 * with.
	 */
	public boolean isVersioned() {
		EntityType type = EntityType.parse(this);
		return type != EntityType.PUBLICATION
				&& type != EntityType.VIEW
				&& type != EntityType.FILTERED_COLLECTION
				&& type != EntityType.SHARED_RESOURCE;
	}

	/**
	 * Starts a refresh from the delivery service, or returns the one already running.
	 */
	public EntityRefreshOperation refresh() {
		// Check and start happen under the lock, which refreshEntitlements also takes.
		synchronized (_refreshLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof EntityRefreshOperation) {
				return (EntityRefreshOperation) op;
			}

			EntityRefreshOperation refreshOperation = _operationFactory.createEntityRefreshOperation(this);
			try {
				refreshOperation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				// Logged only; the operation is returned either way.
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return refreshOperation;
		}
	}

	/**
	 * Writes the row when it holds unsaved changes. The flag is cleared before the write, so a
	 * failed write waits for the next change.
	 */
	@Override
	public void persist() throws SQLException {
		// The read lock holds off updates while the row is written; other readers go on. getAndSet
		// lets only one concurrent caller write.
		_readLock.lock();
		try {
			if (!_persisted.getAndSet(true)) {
				// Lock order here is entity read lock first, then table lock.
				synchronized (getDatabaseLock()) {
					getInternalDao().createOrUpdate((T) this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
			}
		} finally {
			_readLock.unlock();
		}
	}

	public void backgroundPersist() {
		// A failure is only logged; since the flag is already set, nothing retries until the next
		// change.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
				}
			}
		});
	}

	/**
	 * The DAO of the entity's table.
	 */
	protected Dao<T, String> getInternalDao() throws SQLException {
		// The cast assumes getType() names the table of this class.
		return (Dao<T, String>) getDao(getType());
	}

	/**
	 * The lock that serialises writes to the entity's table.
	 */
	protected Object getDatabaseLock() {
		return getDatabaseLock(getType());
	}

	/**
	 * Loads an entity by id from the table of the given type (the id's prefix, as getType()
	 * returns it). A filtered collection is rebuilt from its collection and filtered data.
	 */
	public static Entity<?> queryForId(String id, String type) throws SQLException {
		// A filtered collection has no table: its id maps to its collection's row.
		if ("FilteredCollection".equals(type)) {
			Collection collection;
			synchronized (Collection.DATABASE_LOCK) {
				collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(id));
			}
			return collection == null ? null : collection.getOrCreateFilteredCollection(id);
		}

		Dao<? extends Entity, String> dao = getDao(type);
		// An unknown type is logged by getDao and gives null rather than an exception.
		if (dao == null) {
			return null;
		}
		synchronized (getDatabaseLock(type)) {
			return dao.queryForId(id);
		}
	}

	private static Dao<? extends Entity, String> getDao(String type) throws SQLException {
		// Type names must match getType() exactly, case included.
		if ("Publication".equals(type)) {
			return Publication.getDao();
		} else if ("Collection".equals(type)) {
			return Collection.getDao();
		} else if ("Layout".equals(type)) {
			return Layout.getDao();
		} else if ("CardTemplate".equals(type)) {
			return CardTemplate.getDao();
		} else if ("Article".equals(type)) {
			return Article.getDao();
		} else if ("Banner".equals(type)) {
			return Banner.getDao();
		} else if ("DynamicBanner".equals(type)) {
			return DynamicBanner.getDao();
		} else if ("SharedResource".equals(type)) {
			return SharedResource.getDao();
		}
		DpsLog.e(DpsLogCategory.DATABASE, "No table for entity type %s", type);
		return null;
	}

	private static Object getDatabaseLock(String type) {
		if ("Publication".equals(type)) {
			return Publication.DATABASE_LOCK;
		} else if ("Collection".equals(type)) {
			return Collection.DATABASE_LOCK;
		} else if ("Layout".equals(type)) {
			return Layout.DATABASE_LOCK;
		} else if ("CardTemplate".equals(type)) {
			return CardTemplate.DATABASE_LOCK;
		} else if ("Article".equals(type)) {
			return Article.DATABASE_LOCK;
		} else if ("Banner".equals(type)) {
			return Banner.DATABASE_LOCK;
		} else if ("DynamicBanner".equals(type)) {
			return DynamicBanner.DATABASE_LOCK;
		} else if ("SharedResource".equals(type)) {
			return SharedResource.DATABASE_LOCK;
		}
		// Unknown types all share the lock on Entity.class.
		return Entity.class;
	}

	/**
	 * The publication this entity belongs to: a publication is reached through its own
	 * reference, every other entity belongs to the publication the app shows.
	 */
	public UnversionedReference<Publication> getPublication() {
		if (this instanceof Publication) {
			Publication publication = (Publication) this;
			// A publication returns a reference to itself by its entity id.
			return publication._entityFactory.getOrCreateUnversionedReference(getEntityId(), publication);
		}
		return MainApplication.getPublication();
	}

	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntityId() {
		_readLock.lock();
		try {
			return _entityId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public String getVersion() {
		_readLock.lock();
		try {
			return _version;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSelfHref() {
		_readLock.lock();
		try {
			return _selfHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getLatestVersionHref() {
		_readLock.lock();
		try {
			return _latestVersionHref;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getPublished() {
		_readLock.lock();
		try {
			return _published;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getCreated() {
		_readLock.lock();
		try {
			return _created;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getModified() {
		_readLock.lock();
		try {
			return _modified;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A shell holds only what a link or an element list told about the entity; a refresh fills
	 * it in.
	 */
	public Boolean isShell() {
		_readLock.lock();
		try {
			// Unboxed from a primitive, so never null.
			return _isShell;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSideloaded() {
		_readLock.lock();
		try {
			return _isSideloaded;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null when no token was ever stored for this entity.
	 */
	public EdgeAuthToken getEdgeAuthToken() {
		_readLock.lock();
		try {
			// Built once and kept, so an invalidation made on the returned object is seen by later
			// callers.
			if (_edgeAuthTokenObject == null && _edgeAuthToken != null) {
				_edgeAuthTokenObject = new EdgeAuthToken(_edgeAuthToken, _edgeAuthTokenTimestamp, _edgeAuthTokenDuration, _edgeAuthTokenScope);
			}
			return _edgeAuthTokenObject;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Marks the entity unpersisted; callers persist it.
	 */
	public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
		_writeLock.lock();
		try {
			_edgeAuthTokenObject = edgeAuthToken;
			// A null token clears all four columns, timestamp and duration to 0.
			_edgeAuthToken = edgeAuthToken == null ? null : edgeAuthToken.token;
			_edgeAuthTokenTimestamp = edgeAuthToken == null ? 0 : edgeAuthToken.timestamp;
			_edgeAuthTokenDuration = edgeAuthToken == null ? 0 : edgeAuthToken.duration;
			_edgeAuthTokenScope = edgeAuthToken == null ? null : edgeAuthToken.scope;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	private void setEdgeAuthTokenFields(EntityDescriptor desc) {
		// Dropping the object makes getEdgeAuthToken rebuild it from the new columns.
		_edgeAuthTokenObject = null;
		_edgeAuthToken = desc.edgeAuthToken;
		// A missing timestamp or duration is stored as 0.
		_edgeAuthTokenTimestamp = desc.edgeAuthTokenTimestamp == null ? 0 : desc.edgeAuthTokenTimestamp;
		_edgeAuthTokenDuration = desc.edgeAuthTokenDuration == null ? 0 : desc.edgeAuthTokenDuration;
		_edgeAuthTokenScope = desc.edgeAuthTokenScope;
	}

	private static String getLatestVersionHrefFromDesc(EntityDescriptor desc) {
		if (desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;
			if (links.containsKey("latestVersion")) {
				// Null when there is no latestVersion link; updateWith then keeps the old href.
				return links.get("latestVersion").href;
			}
		}
		return null;
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	public Map<String, Operation<?>> getCurrentOperations() {
		return _operationOwnerDelegate.getCurrentOperations();
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

	@Override
	public String toString() {
		// Reads _id without the lock.
		return "[" + getType() + " " + _id + " -- " + hashCode() + "]";
	}
}
