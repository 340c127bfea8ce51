/*
 * Adds a banner's tap action and web link to the shared content fields and stores them in the
 * banner table through ORMLite. A banner is built from a BannerDescriptor and put in the model
 * object cache after injection. Later descriptors are merged by updateWith, which gathers the
 * parent classes' changes together with its own, marks the row unpersisted and dispatches every
 * change in one signal.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.BannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

/**
 * An image banner card, persisted through ORMLite. A tap either does nothing or opens its web
 * link.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * One DAO for every banner, created on the first getDao call; Entity's static lookups reach
	 * this table through getDao as well.
	 */
	static Dao<Banner, String> _dao = null;
	/**
	 * Entity.persist (through getDatabaseLock) and Entity.queryForId hold this monitor around
	 * their DAO calls on the banner table.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Created on the first call; the static _persistenceManager must be injected by then.
	 */
	public static Dao<Banner, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}
		return _dao;
	}

	public enum TapAction {
		NONE("none"),
		WEB_LINK("webLink");

		public final String parseValue;

		private TapAction(String s) {
			parseValue = s;
		}

		/**
		 * Unknown or missing values mean no action.
		 */
		public static TapAction parse(String s) {
			for (TapAction action : TapAction.values()) {
				// The match is exact and case-sensitive: "webLink" gives WEB_LINK, while "WebLink"
				// or null gives NONE, because equals returns false for null.
				if (action.parseValue.equals(s)) {
					return action;
				}
			}
			return NONE;
		}

		@Override
		public String toString() {
			// Returns the same string parse accepts, so parse(action.toString()) gives the action
			// back.
			return parseValue;
		}
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;
	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl;

	/**
	 * Used by ORMLite and injection.
	 */
	Banner() {}

	public Banner(BannerDescriptor desc) {
		super(desc);
		// A descriptor without a tap action gives NONE here.
		_tapAction = TapAction.parse(desc.tapAction);
		_webLinkUrl = getWebLinkUrlFromDesc(desc);
	}

	/**
	 * Registers this instance in the object cache so lookups by id return it.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// A database failure is only logged, so the banner is still usable but is not put in the
		// cache.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Banner";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseBanner(json);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
		// Checked before any field is touched, so a wrong descriptor changes nothing.
		if (!(descriptor instanceof BannerDescriptor)) {
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		}
		BannerDescriptor desc = (BannerDescriptor) descriptor;

		// Passing true stops the parent classes from dispatching; this also checks the
		// modification key and throws before any banner field changes.
		List<PropertyChange<Banner>> changes = super.updateWith(key, caller, descriptor, true);
		_writeLock.lock();
		try {
			// A null tap action keeps the current value, unlike construction, where null becomes
			// NONE; for example, WEB_LINK with a descriptor saying "none" records a change from
			// WEB_LINK to NONE.
			if (desc.tapAction != null) {
				TapAction tapAction = TapAction.parse(desc.tapAction);
				if (tapAction != _tapAction) {
					changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
					_tapAction = tapAction;
				}
			}
			String webLinkUrl = getWebLinkUrlFromDesc(desc);
			// A descriptor without a webLink link never clears a stored URL.
			if (webLinkUrl != null && !webLinkUrl.equals(_webLinkUrl)) {
				changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, webLinkUrl, caller));
				_webLinkUrl = webLinkUrl;
			}
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		// Sent after the lock is released, so listeners never run while the write lock is held;
		// _changedSignal only exists after postConstruct.
		if (!changes.isEmpty() && !suppressChangeSignal) {
			_changedSignal.dispatch(changes);
		}
		return changes;
	}

	private static String getWebLinkUrlFromDesc(BannerDescriptor desc) {
		// The href of the "webLink" link, or null when there are no links or no such key.
		return (desc.links != null && desc.links.containsKey("webLink")) ? desc.links.get("webLink").href : null;
	}

	public TapAction getTapAction() {
		// The read lock makes the read wait for any updateWith that holds the write lock.
		_readLock.lock();
		try {
			return _tapAction;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null when the banner has no link.
	 */
	public String getWebLinkUrl() {
		_readLock.lock();
		try {
			return _webLinkUrl;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException {
		// Entity.persist writes through this, so banners always go to their own table.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public String toString() {
		return "[Banner " + getId() + " -- " + hashCode() + "]";
	}
}
