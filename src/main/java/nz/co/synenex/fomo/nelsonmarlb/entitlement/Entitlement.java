/*
 * Stores one entitlement per product id in an ORMLite table, with the source list kept as a single
 * comma-joined column. Instances are built from an EntitlementDescriptor or through the
 * package-private no-arg constructor. postConstruct then puts records that have an access ticket
 * into the model cache. Getters take a read lock, while setSources and unpersist take the write
 * lock, and database calls also synchronize on a per-instance object. A record counts as an
 * entitlement only when it has an access ticket, and only such records are cached, persisted or
 * deleted.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;

@DatabaseTable
public class Entitlement implements Persistent
{
	/**
	 * Set through Entitlement$$StaticInjection; getDao dereferences it on first use, so injection
	 * must come first.
	 */
	@Inject static PersistenceManager  _persistenceManager;
	/**
	 * Created on the first getDao call and reused by every instance afterwards.
	 */
	static         Dao<Entitlement, String> _dao               = null;
	/**
	 * Primary key: createOrUpdate and delete match rows by this product id.
	 */
	@DatabaseField(columnName = "productId", id = true) private        String                   _productId         = null;
	/**
	 * Comma-joined source list, null when there are no sources; for example [a, b] is stored as
	 * "a,b".
	 */
	@DatabaseField(columnName = "sources")              private        String                   _sources           = null;
	@DatabaseField(columnName = "subscriberId")         private        String                   _subscriberId      = null;
	@DatabaseField(columnName = "subscriberType")       private        String                   _subscriberType    = null;
	/**
	 * Compared with System.currentTimeMillis in isExpired, together with timeStamp, so both are
	 * read as milliseconds.
	 */
	@DatabaseField(columnName = "duration")             private        long                     _duration          = 0;
	@DatabaseField(columnName = "timeStamp")            private        long                     _timeStamp         = 0;
	@DatabaseField(columnName = "accessTicket")         private        String                   _accessTicket      = null;
	@DatabaseField(columnName = "signature")            private        String                   _signature         = null;
	@DatabaseField(columnName = "signingKeyId")         private        String                   _signingKeyId      = null;
	/**
	 * These lock fields carry no DatabaseField annotation, so they are not stored.
	 */
	protected final         ReentrantReadWriteLock     _lock             = new ReentrantReadWriteLock();
	protected final         Lock                       _readLock         = _lock.readLock();
	protected final         Lock                       _writeLock        = _lock.writeLock();

	/**
	 * Orders DAO writes and deletes on this instance, because persist holds only the shared read
	 * lock and two persists could otherwise run at once.
	 */
	private final Object _persistenceLock    = new Object();
	/**
	 * shouldPostConstruct returns the negation of this flag.
	 */
	private       boolean      _hasPostConstructed = false;

	public static Dao<Entitlement, String> getDao() throws SQLException
	{
		if (_dao == null)
			_dao = _persistenceManager.createDao(Entitlement.class);
		return _dao;
	}

	Entitlement()
	{
	}

	/**
	 * A null descriptor gives an empty record that is already marked post-constructed, so
	 * shouldPostConstruct reports false for it.
	 */
	public Entitlement(EntitlementDescriptor entitlementDescriptor)
	{
		if (entitlementDescriptor != null)
		{
			_productId = entitlementDescriptor.productId;
			_subscriberId = entitlementDescriptor.subscriberId;
			_subscriberType = entitlementDescriptor.subscriberType;
			_duration = entitlementDescriptor.duration;
			_timeStamp = entitlementDescriptor.timeStamp;
			_accessTicket = entitlementDescriptor.accessTicket;
			_signature = entitlementDescriptor.signature;
			_signingKeyId = entitlementDescriptor.signingKeyId;
			this.setSources(entitlementDescriptor.sources);
		}
		else
		{
			this._hasPostConstructed = true;
		}
	}

	/**
	 * True only when an access ticket is present; persist, unpersist and postConstruct do nothing
	 * otherwise.
	 */
	public boolean isEntitlement()
	{
		return (_accessTicket != null);
	}

	public void setSources(List<String> sources)
	{
		_writeLock.lock();
		try
		{
			// Both null and empty lists store null, so getSources later returns an empty list.
			if (sources != null && !sources.isEmpty())
				_sources = Joiner.on(',').join(sources);
			else
				_sources = null;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return _productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberId()
	{
		_readLock.lock();
		try
		{
			return _subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSubscriberType()
	{
		_readLock.lock();
		try
		{
			return _subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getAccessTicket()
	{
		_readLock.lock();
		try
		{
			return _accessTicket;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSignature()
	{
		_readLock.lock();
		try
		{
			return _signature;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getSigningKeyId()
	{
		_readLock.lock();
		try
		{
			return _signingKeyId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Returns a new list each call, so callers can change it without touching the stored string;
	 * "a,b" gives [a, b].
	 */
	public List<String> getSources()
	{
		_readLock.lock();
		try
		{
			if (_sources != null)
				return Lists.newArrayList(Splitter.on(',').split(_sources));
			else
				return new ArrayList<>();
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public String toString()
	{
		// Returns the access ticket, which is null for records without one.
		return _accessTicket;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal objects share a hash.
		return Objects.hashCode(_productId, _accessTicket);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Entitlement)
		{
			Entitlement other = (Entitlement) o;
			return (Objects.equal(this._productId, other._productId) &&
					Objects.equal(this._accessTicket, other._accessTicket));
		}
		return false;
	}

	// =============================================================================================================
	// PUBLIC METHODS
	// =============================================================================================================

	public boolean isExpired()
	{
		_readLock.lock();
		try
		{
			// With timeStamp 1000 and duration 500, the record counts as expired from time 1501
			// onward; with both left at 0 it counts as expired at any positive time.
			return (System.currentTimeMillis() - _timeStamp > _duration);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public void postConstruct()
	{
		// Records without an access ticket are neither cached nor marked, so shouldPostConstruct
		// keeps returning true for them.
		if (this.isEntitlement())
		{
			// Marked before the cache put, so a failed put is not retried on later
			// shouldPostConstruct checks.
			this._hasPostConstructed = true;
			try
			{
				((ModelObjectCache) getDao().getObjectCache()).silentPut(Entitlement.class, _productId, this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
			}
		}
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !this._hasPostConstructed;
	}

	@Override
	public void persist()
	{
		if (this.isEntitlement())
		{
			// A read lock suffices since persist only reads fields; concurrent persists are
			// ordered by _persistenceLock instead.
			_readLock.lock();
			try
			{
				synchronized (_persistenceLock)
				{
					try
					{
						// Inserts or replaces the row keyed by product id; a failure is logged,
						// not thrown.
						getDao().createOrUpdate(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
					}
				}
			}
			finally
			{
				_readLock.unlock();
			}
		}
	}

	public void unpersist()
	{
		if (this.isEntitlement())
		{
			// The write lock keeps getters and persist from running while the row is deleted.
			_writeLock.lock();
			try
			{
				synchronized (_persistenceLock)
				{
					try
					{
						// A SQLException is logged and swallowed, so the caller is not told the
						// delete failed.
						getDao().delete(this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
					}
				}
			}
			finally
			{
				_writeLock.unlock();
			}
		}
	}
}
