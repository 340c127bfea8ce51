/*
 * Persistent layout entity that holds grid settings (layout type, cells per row, margins, gutter,
 * aspect ratio, background) and links to card templates through LayoutCardTemplate joins. A
 * descriptor-built Layout keeps its template descriptors until postConstruct, which turns them
 * into joins and saves them on the executor. A Layout loaded from the database instead fetches its
 * joins lazily in getCardTemplates. updateWith changes fields under the write lock and the getters
 * read under the read lock; the change signal is sent only after the lock is released.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.LayoutRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {
	/**
	 * Set by the static injection class and used by getDao to create the DAO.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Created lazily by getDao the first time it is needed.
	 */
	static Dao<Layout, String> _dao = null;
	
	/**
	 * Returned by getDatabaseLock for the Entity base class.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject EntityFactory _entityFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	/**
	 * Created in postConstruct, so getInvalidateSignal returns null and invalidate cannot be
	 * called before then.
	 */
	private SignalFactory.SignalImpl<Void> _invalidateSignal;
	@Inject SignalFactory _signalFactory;
	/**
	 * Join rows for this layout; filled by postConstruct, by updateWith when a cardTemplates link
	 * is present, or by the first call to getCardTemplates.
	 */
	private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
	/**
	 * Kept from the descriptor constructor only until postConstruct builds joins from it; it stays
	 * null for Layouts loaded from the database.
	 */
	private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
	
	public static Dao<Layout, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Layout.class, "Layout");
		}
		
		return _dao;
	}
	
	private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	/**
	 * False means getCardTemplates still has to query the database; the descriptor constructor
	 * sets it to true so that query is skipped.
	 */
	private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);
	
	/**
	 * ORMLite columns. The margins and the gutter are stored as strings, not numbers.
	 */
	@DatabaseField(columnName = "layoutType")
	private String _layoutType;
	@DatabaseField(columnName = "cellsPerRow")
	private int _cellsPerRow;
	@DatabaseField(columnName = "lateralMargin")
	private String _lateralMargin;
	@DatabaseField(columnName = "topMargin")
	private String _topMargin;
	@DatabaseField(columnName = "gutter")
	private String _gutter;
	@DatabaseField(columnName = "cellAspectRatio")
	private float _cellAspectRatio;
	@DatabaseField(columnName = "backgroundColor")
	private int _backgroundColor;
	@DatabaseField(columnName = "useBackgroundImage")
	private boolean _useBackgroundImage;

	
	/**
	 * Used by the injector's get() and by ORMLite when it loads rows, since ORMLite needs a
	 * no-argument constructor.
	 */
	public Layout() { }
	
	public Layout(LayoutDescriptor desc) {
		super(desc);
		
		_layoutType = desc.layoutType;
		_cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
		_lateralMargin = desc.lateralMargin;
		_topMargin = desc.topMargin;
		_gutter = desc.gutter;
		_cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
		// A null colour in the descriptor is stored as 0.
		_backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
		_useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);
		// Embedded cardTemplates take priority; otherwise the list is read from the otherData of
		// the "cardTemplates" link. If neither is present the field stays null and postConstruct
		// creates no joins.
		if (desc.cardTemplates != null) {
			_cardTemplateDescriptors = desc.cardTemplates;
		}
		else if (desc.links.get("cardTemplates") != null) {
			_cardTemplateDescriptors = (List<CardTemplateDescriptor>)desc.links.get("cardTemplates").otherData.get("cardTemplates");
		}
		_hasLoadedTemplates.set(true); // Declare we've loaded content programmatically rather than from the DB or Server.
		// _templates create happens in post construct so we can safely DB calls.  Objects created here would not be saved in the DB!
		
		_hasLoadedPublication.set(true);
	}
	
	/**
	 * Runs after injection, because it needs _signalFactory and _entityFactory. silentPut adds
	 * this instance to the DAO's object cache. Then, for a Layout that is not persisted and has
	 * template descriptors, it builds the joins on the calling thread and saves them in the
	 * background.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();

		_invalidateSignal = _signalFactory.createSignal();
		
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
		}
		
		// Persisted Layouts skip this step; their joins come from the database through
		// getCardTemplates.
		if (!_persisted.get() && _cardTemplateDescriptors != null) {
			for (CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
				CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
				LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
				_templates.add(join);
			}
			
			// The database writes run on the executor. Each join is saved before its card
			// template, and a failure is logged so the loop continues with the next join.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					for (LayoutCardTemplate join : _templates) {
						try {
							join.persist();
							join.getCardTemplate().persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
						}
					}
				}
			});
		}
	}
	
	@Override
	public String getType() {
		return "Layout";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseLayout(json);
	}
	
	@Override
	public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		if (!(desc instanceof LayoutDescriptor)) {
			throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
		}
		
		LayoutDescriptor layoutDescriptor = (LayoutDescriptor)desc;
		
		_writeLock.lock();
		List<PropertyChange<Layout>> changeList = null;
		
		try {
			changeList = super.updateWith(key, caller, desc, true);
			if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
				changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
				_layoutType = layoutDescriptor.layoutType;
			}
			
			if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
				changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
				_cellsPerRow = layoutDescriptor.cellsPerLine;
			}
	
			if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
				_lateralMargin = layoutDescriptor.lateralMargin;
			}
	
			if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
				changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
				_topMargin = layoutDescriptor.topMargin;
			}
	
			if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
				changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
				_gutter = layoutDescriptor.gutter;
			}
	
			if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
				changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
				_cellAspectRatio = layoutDescriptor.cellAspectRatio;
			}
	
			if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
				changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
				_backgroundColor = layoutDescriptor.backgroundColor;
			}
	
			if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
				changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
				_useBackgroundImage = layoutDescriptor.useBackgroundImage;
			}
			
			// A present link rebuilds the join list on the calling thread, saving each template
			// before its join. Template changes add nothing to changeList, so by themselves they
			// neither clear _persisted nor send the signal.
			if (desc.links.get("cardTemplates") != null) {
				List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)desc.links.get("cardTemplates").otherData.get("cardTemplates");

				_templates.clear();
				
				for (CardTemplateDescriptor ctd : cardTemplateDescriptors) {
					try {
						CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
						LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
						template.persist();
						join.persist();
						_templates.add(join);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
					}
				}
			}
			
			// Any recorded property change marks the entity as needing to be saved again.
			if (!changeList.isEmpty()) {
				_persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
		
			// Runs after the unlock, so listeners are never called while the write lock is held.
			// If super throws, changeList stays null and nothing is sent.
			if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}
		
		return changeList;
	}
	
	@Override
	public EntityRefreshOperation refresh() {
		synchronized (_refreshLock) {
			Operation op = getCurrentStateChangingOperation();
			
			if (op instanceof LayoutRefreshOperation) {
				return (EntityRefreshOperation)op;
			}
			
			op = _operationFactory.createLayoutRefreshOperation(this);

			try {
				((LayoutRefreshOperation)op).start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			
			return (EntityRefreshOperation)op;
		}
	}
	
	/**
	 * Each getter holds the read lock, so it never sees updateWith halfway through an update.
	 */
	public int getBackgroundColor() {
		_readLock.lock();
		try {
			return _backgroundColor;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean useBackgroundImage() {
		_readLock.lock();
		try {
			return _useBackgroundImage;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public int getCellsPerRow() {
		_readLock.lock();
		try {
			return _cellsPerRow;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getLateralMargin() {
		_readLock.lock();
		try {
			return _lateralMargin;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getTopMargin() {
		_readLock.lock();
		try {
			return _topMargin;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getGutter() {
		_readLock.lock();
		try {
			return _gutter;
		}
		finally {
			_readLock.unlock();
		}
	}

	public float getCellAspectRatio() {
		_readLock.lock();
		try {
			return _cellAspectRatio;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * getAndSet means only the first call queries joins whose layoutId is this layout, even if
	 * that query fails. The internal list itself is returned, not a copy, so callers see later
	 * changes to it.
	 */
	public List<LayoutCardTemplate> getCardTemplates() {
		synchronized (_hasLoadedTemplates) {
			if (!_hasLoadedTemplates.getAndSet(true)) {
				synchronized (CardTemplate.DATABASE_LOCK) {
					try {
						_templates.clear();
						_templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
					}
				}
			}
		}
		
		_readLock.lock();
		try {
			return _templates;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * A linear scan using equals on each join's template; on a database-loaded Layout it may set
	 * off the first template load.
	 */
	public boolean hasTemplate(CardTemplate template) {
		for (LayoutCardTemplate lct : getCardTemplates()) {
			if (lct.getCardTemplate().equals(template)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Signal<Void> getInvalidateSignal() {
		return _invalidateSignal;
	}
	
	/**
	 * Sends null to every listener of the invalidate signal; postConstruct must already have run.
	 */
	public void invalidate() {
		_invalidateSignal.dispatch(null);
	}
	
	@Override
	protected Dao<Layout, String> getInternalDao() throws SQLException {
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
}
