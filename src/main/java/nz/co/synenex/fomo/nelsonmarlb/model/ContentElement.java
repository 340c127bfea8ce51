/*
 * Keeps the fields every collection element shares on top of Entity: card and analytics metadata,
 * product ids and a thumbnail link, each stored in an ORMLite column. The fields are set once from
 * a ContentDescriptor and then merged from later descriptors by updateWith under the write lock,
 * while every getter takes the read lock. Entitlement questions go to the shared
 * EntitlementService, keyed by the product ids. Refresh operations run on the injected executor,
 * and a running entitlement refresh that holds the state-changing slot is reused rather than
 * started again.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import dagger.Lazy;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshEntitlementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.RefreshOffersOperation;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

/**
 * An entity that can be an element of a collection (article, banner, dynamic banner or
 * collection): the shared metadata shown on cards and sent to analytics, the product ids that
 * entitle it and the thumbnail.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {
	/**
	 * Entitlements are looked up in the one shared store, fetched on first use: the static
	 * injections run before the entitlement service can be built.
	 */
	@Inject
	static Lazy<EntitlementService> _entitlementService;

	@DatabaseField(columnName = "title")
	protected String _title;
	@DatabaseField(columnName = "shortTitle")
	protected String _shortTitle;
	@DatabaseField(columnName = "abstract")
	protected String _abstract;
	@DatabaseField(columnName = "shortAbstract")
	protected String _shortAbstract;
	/**
	 * Stored as a serialized value, so the list and its contents must stay serializable;
	 * updateWith replaces the list as a whole and never edits it in place.
	 */
	@DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
	protected ArrayList<String> _keywords;
	@DatabaseField(columnName = "productIds", dataType = DataType.SERIALIZABLE)
	protected ArrayList<String> _productIds;
	@DatabaseField(columnName = "department")
	protected String _department;
	@DatabaseField(columnName = "category")
	protected String _category;
	@DatabaseField(columnName = "author")
	protected String _author;
	@DatabaseField(columnName = "authorUrl")
	protected String _authorUrl;
	/**
	 * A primitive, so a row that never set it reads as false.
	 */
	@DatabaseField(columnName = "isAd")
	protected boolean _isAd;
	@DatabaseField(columnName = "advertiser")
	protected String _advertiser;
	@DatabaseField(columnName = "importance")
	protected String _importance;
	@DatabaseField(columnName = "socialShareUrl")
	protected String _socialShareUrl;
	@DatabaseField(columnName = "availabilityDate")
	protected Date _availabilityDate;
	/**
	 * Stays null when the descriptor has no "thumbnail" link.
	 */
	@DatabaseField(columnName = "thumbnail", dataType = DataType.SERIALIZABLE)
	protected DynamicSizedImageHref _thumbnailHref;

	/**
	 * Used by ORMLite and injection.
	 */
	ContentElement() {}

	protected ContentElement(ContentDescriptor desc) {
		// The Entity constructor builds the id from getType() before the fields below are set, so
		// a subclass's getType must not read its own fields.
		super(desc);
		_title = desc.title;
		_shortTitle = desc.shortTitle;
		_abstract = desc.longAbstract;
		_shortAbstract = desc.shortAbstract;
		_keywords = desc.keywords;
		// Copied into an ArrayList, the type the column holds, so later changes to the
		// descriptor's collection do not reach the stored list.
		_productIds = desc.productIds == null ? null : new ArrayList<String>(desc.productIds);
		_department = desc.department;
		_category = desc.category;
		_author = desc.author;
		_authorUrl = desc.authorUrl;
		// The descriptor value is a Boolean; null counts as not an ad.
		_isAd = desc.isAd != null && desc.isAd;
		_advertiser = desc.advertiser;
		_importance = desc.importance;
		_socialShareUrl = desc.socialShareUrl;
		_availabilityDate = desc.availabilityDate;
		if (desc.links != null && desc.links.containsKey("thumbnail")) {
			_thumbnailHref = new DynamicSizedImageHref(desc.links.get("thumbnail"));
		}
	}

	/**
	 * Loads a collection element's content by id from the table of the given type.
	 */
	public static ContentElement<?> queryById(String id, String type) throws SQLException {
		// Null when the row is missing or the type has no table; the cast assumes the type names a
		// content table.
		return (ContentElement<?>) Entity.queryForId(id, type);
	}

	/**
	 * Adds the content fields to the common ones; a null field leaves the value as it is. Like
	 * Entity's, it sends no change signal: the subclass dispatches the whole list.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// Checks the modification key and throws IllegalArgumentException before anything changes;
		// passing true keeps the parent from dispatching.
		List<PropertyChange<T>> changes = super.updateWith(key, caller, desc, true);
		// Any other descriptor kind returns only the common changes.
		if (desc instanceof ContentDescriptor) {
			ContentDescriptor contentDescriptor = (ContentDescriptor) desc;
			_writeLock.lock();
			try {
				// Each field follows the same rule: title "A" with descriptor "B" records A to B,
				// while a null descriptor value records nothing, so updates can never clear a
				// field.
				if (contentDescriptor.title != null && !contentDescriptor.title.equals(_title)) {
					changes.add(new PropertyChange<T>((T) this, "title", _title, contentDescriptor.title, caller));
					_title = contentDescriptor.title;
				}
				if (contentDescriptor.shortTitle != null && !contentDescriptor.shortTitle.equals(_shortTitle)) {
					changes.add(new PropertyChange<T>((T) this, "shortTitle", _shortTitle, contentDescriptor.shortTitle, caller));
					_shortTitle = contentDescriptor.shortTitle;
				}
				if (contentDescriptor.longAbstract != null && !contentDescriptor.longAbstract.equals(_abstract)) {
					changes.add(new PropertyChange<T>((T) this, "abstract", _abstract, contentDescriptor.longAbstract, caller));
					_abstract = contentDescriptor.longAbstract;
				}
				if (contentDescriptor.shortAbstract != null && !contentDescriptor.shortAbstract.equals(_shortAbstract)) {
					changes.add(new PropertyChange<T>((T) this, "shortAbstract", _shortAbstract, contentDescriptor.shortAbstract, caller));
					_shortAbstract = contentDescriptor.shortAbstract;
				}
				// List equality is element by element and in order, so reordered keywords count as
				// a change.
				if (contentDescriptor.keywords != null && !contentDescriptor.keywords.equals(_keywords)) {
					changes.add(new PropertyChange<T>((T) this, "keywords", _keywords, contentDescriptor.keywords, caller));
					_keywords = contentDescriptor.keywords;
				}
				if (contentDescriptor.productIds != null && !contentDescriptor.productIds.equals(_productIds)) {
					// Copied here as in the constructor, so the stored list is separate from the
					// descriptor's.
					ArrayList<String> productIds = new ArrayList<String>(contentDescriptor.productIds);
					changes.add(new PropertyChange<T>((T) this, "productIds", _productIds, productIds, caller));
					_productIds = productIds;
				}
				if (contentDescriptor.department != null && !contentDescriptor.department.equals(_department)) {
					changes.add(new PropertyChange<T>((T) this, "department", _department, contentDescriptor.department, caller));
					_department = contentDescriptor.department;
				}
				if (contentDescriptor.category != null && !contentDescriptor.category.equals(_category)) {
					changes.add(new PropertyChange<T>((T) this, "category", _category, contentDescriptor.category, caller));
					_category = contentDescriptor.category;
				}
				if (contentDescriptor.author != null && !contentDescriptor.author.equals(_author)) {
					changes.add(new PropertyChange<T>((T) this, "author", _author, contentDescriptor.author, caller));
					_author = contentDescriptor.author;
				}
				if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(_authorUrl)) {
					changes.add(new PropertyChange<T>((T) this, "authorUrl", _authorUrl, contentDescriptor.authorUrl, caller));
					_authorUrl = contentDescriptor.authorUrl;
				}
				// The null check comes first because comparing the Boolean with _isAd unboxes it.
				if (contentDescriptor.isAd != null && contentDescriptor.isAd != _isAd) {
					changes.add(new PropertyChange<T>((T) this, "isAd", _isAd, contentDescriptor.isAd, caller));
					_isAd = contentDescriptor.isAd;
				}
				if (contentDescriptor.advertiser != null && !contentDescriptor.advertiser.equals(_advertiser)) {
					changes.add(new PropertyChange<T>((T) this, "advertiser", _advertiser, contentDescriptor.advertiser, caller));
					_advertiser = contentDescriptor.advertiser;
				}
				if (contentDescriptor.importance != null && !contentDescriptor.importance.equals(_importance)) {
					changes.add(new PropertyChange<T>((T) this, "importance", _importance, contentDescriptor.importance, caller));
					_importance = contentDescriptor.importance;
				}
				if (contentDescriptor.socialShareUrl != null && !contentDescriptor.socialShareUrl.equals(_socialShareUrl)) {
					changes.add(new PropertyChange<T>((T) this, "socialShareUrl", _socialShareUrl, contentDescriptor.socialShareUrl, caller));
					_socialShareUrl = contentDescriptor.socialShareUrl;
				}
				if (contentDescriptor.availabilityDate != null && !contentDescriptor.availabilityDate.equals(_availabilityDate)) {
					changes.add(new PropertyChange<T>((T) this, "availabilityDate", _availabilityDate, contentDescriptor.availabilityDate, caller));
					_availabilityDate = contentDescriptor.availabilityDate;
				}
				if (contentDescriptor.links != null && contentDescriptor.links.containsKey("thumbnail")) {
					DynamicSizedImageHref thumbnailHref = new DynamicSizedImageHref(contentDescriptor.links.get("thumbnail"));
					// Equality covers the default href and the down-sample map, so the same href
					// with different renditions still counts as a change.
					if (!thumbnailHref.equals(_thumbnailHref)) {
						changes.add(new PropertyChange<T>((T) this, "thumbnail", _thumbnailHref, thumbnailHref, caller));
						_thumbnailHref = thumbnailHref;
					}
				}

				if (!changes.isEmpty()) {
					// Set here as well so that a change to a content field alone marks the row for
					// the next persist().
					_persisted.set(false);
				}
			} finally {
				_writeLock.unlock();
			}
		}
		// The caller dispatches this list, because both this method and Entity's are called with
		// suppression.
		return changes;
	}

	/**
	 * True when a cached entitlement for the product ids entitles the user.
	 *
	 * @param acceptExpiredEntitlement whether an expired cached answer still counts (offline)
	 */
	public boolean isEntitled(boolean acceptExpiredEntitlement) {
		// getProductIds never returns null, so content without products asks with an empty list; a
		// null answer, meaning nothing cached, gives false.
		Entitlement entitlement = _entitlementService.get().getExistingEntitlement(getProductIds(), acceptExpiredEntitlement);
		return entitlement != null && entitlement.isEntitlement();
	}

	public boolean isEntitled() {
		return isEntitled(false);
	}

	/**
	 * True when an entitlement answer for the product ids is cached, whatever it says.
	 */
	public boolean hasEntitlement() {
		// Passes true, so an expired cached answer also counts as present.
		return _entitlementService.get().getExistingEntitlement(getProductIds(), true) != null;
	}

	/**
	 * Starts fetching the entitlements for the product ids, or returns the fetch already running.
	 */
	public RefreshEntitlementsOperation refreshEntitlements() {
		// Entity.refresh uses the same lock, so checking for an operation and starting one cannot
		// interleave with another refresh call.
		synchronized (_refreshLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof RefreshEntitlementsOperation) {
				return (RefreshEntitlementsOperation) op;
			}

			RefreshEntitlementsOperation refreshOperation = _operationFactory.createRefreshEntitlementsOperation(this);
			try {
				refreshOperation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return refreshOperation;
		}
	}

	/**
	 * Starts fetching the purchase offers for the product ids.
	 */
	public RefreshOffersOperation refreshOffers() {
		// There is no reuse check, so each call creates and starts a new operation.
		RefreshOffersOperation refreshOperation = _operationFactory.createRefreshOffersOperation(this);
		try {
			refreshOperation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
		}
		return refreshOperation;
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortTitle() {
		_readLock.lock();
		try {
			return _shortTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAbstract() {
		_readLock.lock();
		try {
			return _abstract;
		} finally {
			_readLock.unlock();
		}
	}

	public String getShortAbstract() {
		_readLock.lock();
		try {
			return _shortAbstract;
		} finally {
			_readLock.unlock();
		}
	}

	public List<String> getKeywords() {
		_readLock.lock();
		try {
			// The stored list is returned, not a copy; the lock covers only reading the field, not
			// later use of the list.
			return _keywords;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null: content without product ids gives an empty list.
	 */
	public List<String> getProductIds() {
		_readLock.lock();
		try {
			// When there are no ids, a new empty list is made on each call, so adding to it stores
			// nothing.
			return _productIds == null ? new ArrayList<String>() : _productIds;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDepartment() {
		_readLock.lock();
		try {
			return _department;
		} finally {
			_readLock.unlock();
		}
	}

	public String getCategory() {
		_readLock.lock();
		try {
			return _category;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthorUrl() {
		_readLock.lock();
		try {
			return _authorUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAd() {
		_readLock.lock();
		try {
			return _isAd;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdvertiser() {
		_readLock.lock();
		try {
			return _advertiser;
		} finally {
			_readLock.unlock();
		}
	}

	public String getImportance() {
		_readLock.lock();
		try {
			return _importance;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the value stored from the descriptor's socialShareUrl.
	 */
	public String getSocialSharingUrl() {
		_readLock.lock();
		try {
			return _socialShareUrl;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate() {
		_readLock.lock();
		try {
			return _availabilityDate;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Null when there is no thumbnail link; getHrefForSize on the result picks the rendition for a
	 * view.
	 */
	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}
}
