/*
 * Persisted collection entity, stored by ORMLite, that holds a collection's display settings, a
 * reference to its Layout, a list of paged element chunks, and a CardMatrix of cards laid out from
 * the leading chunk. An instance is built from a parsed CollectionDescriptor or read from the
 * database; postConstruct then registers it in the object cache, builds its chunks, resolves its
 * layout and hooks the signal handlers that keep the matrix current. updateWith merges a newer
 * descriptor under the write lock, records a PropertyChange per changed property and clears
 * matrices that a new layout invalidates. The matrix is built lazily by initializeMatrix and grown
 * by loadCardsIntoMatrix when the leading chunk reports added elements or a chunk merge makes a
 * new chunk lead. Filtered views are cached per visibility hash.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.browseview.LayoutAlgorithm;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.LoadAtTarget;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Entitlement;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.LayoutCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.collection.CollectionLoadMoreElementsOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.CollectionRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.operation.refresh.EntityRefreshOperation;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;

@DatabaseTable
public class Collection extends ContentElement<Collection>
{
	/**
	 * The injected fields are still null inside both constructors; work that needs them, such as
	 * creating chunks or layouts, waits for postConstruct.
	 */
	@Inject
	SignalFactory _signalFactory;
	@Inject
	EntityDeliveryServiceParser _entityParser;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	DeviceUtils _deviceUtils;	
	@Inject
	EntitlementService _entitlementService;
	/**
	 * Static and set by Collection$$StaticInjection; getDao dereferences it, so static injection
	 * must have run before the first DAO is created.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Shared DAO for all Collection instances, created on the first getDao call.
	 */
	static Dao<Collection, String> _dao = null;
	/**
	 * Monitor handed out by getDatabaseLock for this table's database work; getLayout and
	 * getOrCreateFilteredCollection hold the matching lock of Layout and FilteredCollectionData
	 * around their own queries in the same way.
	 */
	public static final Object DATABASE_LOCK = new Object();
	public enum OpenTo 
	{
		CONTENT_VIEW ("contentView"),
		BROWSE_PAGE ("browsePage");
		
		public final String parseValue;
		private OpenTo(String s)
		{
			parseValue = s;
		}
		
		/**
		 * Matches the exact string; null or any unknown value is logged as a warning and mapped to
		 * BROWSE_PAGE, so parse never returns null. Example: "contentView" gives CONTENT_VIEW,
		 * "ContentView" gives BROWSE_PAGE.
		 */
		public static OpenTo parse(String s)
		{
			for(OpenTo o : OpenTo.values()) 
				if(o.parseValue.equals(s)) 
					return o;
			DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", s);
			return BROWSE_PAGE;
		}
		
		@Override
		public String toString() 
		{
			return parseValue;
		}
	}
	
	public enum ReadingPosition 
	{
		RESET ("reset"),
		RETAIN ("retain");
		
		public final String parseValue;
		private ReadingPosition(String s)
		{
			parseValue = s;
		}
		
		/**
		 * Same matching as OpenTo.parse, but null or unknown values fall back to RETAIN and are
		 * logged only at debug level.
		 */
		public static ReadingPosition parse(String s)
		{
			for(ReadingPosition o : ReadingPosition.values()) 
				if(o.parseValue.equals(s)) 
					return o;
			DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", s);
			return RETAIN;
		}
		
		@Override
		public String toString() 
		{
			return parseValue;
		}
	}
	
	/**
	 * Takes the segment after the first "::::" separator and prefixes it with "Collection::::";
	 * for example "X::::42::::y" gives "Collection::::42". Null gives null, and an id with no
	 * separator throws ArrayIndexOutOfBoundsException.
	 */
	public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId)
	{
		return (filteredCollectionId == null ? null : "Collection::::" + filteredCollectionId.split("::::")[1]);
	}
	
	public static Dao<Collection, String> getDao() throws SQLException
	{
		if(_dao == null)
			_dao = _persistenceManager.createDao(Collection.class, "Collection");
		return _dao;
	}
	
	/**
	 * A foreign field: a Collection read from the database holds a Layout with only its id filled
	 * in until getLayout replaces it with the full row.
	 */
	@DatabaseField (columnName = "layoutId", foreign = true)
	private Layout _layout;
	@DatabaseField (columnName = "allowDownload")
	private Boolean _allowDownload = null;
	@DatabaseField (columnName = "horizontalNavigation")
	private Boolean _isHorizontalNavigationEnabled = null;
	/**
	 * Serialized with the row; null means the cards must be laid out again, which initializeMatrix
	 * does on the next getMatrix call or change in updateWith.
	 */
	@DatabaseField (columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
	private CardMatrix _matrix = null;
	@DatabaseField (columnName = "readingPosition")
	private ReadingPosition _readingPosition = null;
	@DatabaseField (columnName = "findElementHref")
	private String _findElementHref = null;
	@DatabaseField (columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _backgroundHref = null;
	@DatabaseField (columnName = "openCount")
	private int _openCount = 0;
	@DatabaseField (columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
	protected HashMap<String, String> _restrictedContentMetadataMap = null;
	@DatabaseField (columnName = "isIssue")
	protected Boolean _isIssue = null;
	/**
	 * In-memory cache keyed by visibility hash, or "NO_HASH" when there is none; it is not a
	 * database column, so it starts empty for each instance.
	 */
	private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();
	/**
	 * False until getLayout has loaded the full layout row and attached the layout handlers; the
	 * descriptor constructor sets it true, as its layout is resolved from the descriptor rather
	 * than from a stub row.
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
	private CollectionChunks _chunks;
	private Object _matrixLock = new Object();
	private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;
	
	/**
	 * These three descriptor parts are held from the descriptor constructor until postConstruct,
	 * where the injected factory and parser can turn them into a layout and a paged chunk.
	 */
	private LinkDescriptor _layoutLink = null;
	private ElementsDescriptor _elementsDescriptor = null;
	private LayoutDescriptor _layoutDescriptor = null;
	private boolean _isSearch = false;
	private String _searchKeyword = null;
	
	/**
	 * Used for rows read from the database. Both constructors install the same two handlers, which
	 * discard the matrix when the layout's cellsPerRow changes or the layout is invalidated, since
	 * initializeMatrix sizes the matrix by that count.
	 */
	public Collection()
	{
		_layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Layout>> data) 
			{
				for(PropertyChange<Layout> change : data)
				{
					if("cellsPerRow".equals(change.getPropertyName()))
					{
						_matrix = null;
					}
				}
			}
		};
		
		_layoutInvalidateHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data) 
			{
				_matrix = null;
			}
		};
	}
	
	public Collection(CollectionDescriptor desc)
	{
		super(desc);
		_layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Layout>> data) 
			{
				for(PropertyChange<Layout> change : data)
				{
					if("cellsPerRow".equals(change.getPropertyName()))
					{
						_matrix = null;
					}
				}
			}
		};
		
		_layoutInvalidateHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data) 
			{
				_matrix = null;
			}
		};
		_isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
		_searchKeyword = desc.searchKeyword;
		_allowDownload = desc.allowDownload;
		_openTo = OpenTo.parse(desc.openTo);
		_readingPosition = ReadingPosition.parse(desc.readingPosition);
		// Horizontal navigation defaults to enabled when the descriptor omits it.
		_isHorizontalNavigationEnabled = (desc.horizontalNavigation == null ? true : desc.horizontalNavigation);
		// Marks the layout as loaded so getLayout never tries to requery a stub; postConstruct
		// resolves _layout from the descriptor instead.
		_hasLoadedLayout.set(true);
		_layoutDescriptor = desc.layout;
		if(desc.elements != null)
			_elementsDescriptor = desc.elements;
		
		if(desc.links != null)
		{
			Map<String, LinkDescriptor> links = desc.links;
			if(links.containsKey("findElement")) _findElementHref = links.get("findElement").href;
			if(links.containsKey("background")) _backgroundHref = new DynamicSizedImageHref(links.get("background"));
			if(links.containsKey("layout")) _layoutLink = links.get("layout");
			// The browsePage link only fills the latest-version href when it is still null.
			if(_latestVersionHref == null && desc.links.containsKey("browsePage")) _latestVersionHref = desc.links.get("browsePage").href;
		}
		
		_restrictedContentMetadataMap = desc.restrictedCollectionMap;
	}
	
	/**
	 * Runs after injection, and the order matters: the object is put in the DAO's cache first,
	 * chunks must exist before a paged chunk is created from the descriptor's elements, and
	 * createElementAddedSignal needs the chunks to attach its handlers.
	 */
	@Override
	public void postConstruct() 
	{
		super.postConstruct();
        
        try 
        {
        	((ModelObjectCache)getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
		} 
        catch (SQLException e) 
        {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
		}
        
        _chunks = _entityFactory.createCollectionChunks(this);
        
        if(_layout == null)
        {
        	// A full layout descriptor wins; a shell one falls back to the layout link, and with
        	// neither the layout stays null.
        	if(_layoutDescriptor != null && !_layoutDescriptor.isShell)
        		_layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
        	else if(_layoutLink != null)
        		_layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
        }
        
        // Elements delivered inline with the collection become the first paged chunk.
        if(_elementsDescriptor != null && _elementsDescriptor.elements != null)
        	_chunks.createPagedChunk(_elementsDescriptor);
        
        createElementAddedSignal();
	}

	/**
	 * Attaches each handler at most once, guarded by its null check, and does nothing for shell
	 * collections. If no leading chunk exists yet, the elements handler stays null and
	 * updateElementsAddedSignalToNewChunk creates it when a chunk merge happens.
	 */
	protected void createElementAddedSignal()
	{
		if(!isShell())
		{
			if(_elementsAddedHandler == null && getLeadingChunk() != null)
			{
				_elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
				{
					@Override
					public void onDispatch(ChunkElementsAddedData data) 
					{
						loadCardsIntoMatrix(data);
					}
				};
				
				getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
			}
			
			if(_chunkMergedHandler == null && getChunks() != null)
			{
				_chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() 
				{
					@Override
					public void onDispatch(PropertyChange<IChunkList> data)
					{
						updateElementsAddedSignalToNewChunk(data);
					}
				};
				getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
			}
		}
	}

	@Override
	public String getType() 
	{
		return "Collection";
	}
	
	/**
	 * Rejects any descriptor that is not a CollectionDescriptor. Each property is only replaced,
	 * and a change recorded, when the descriptor supplies it and it differs from the current
	 * value; absent properties keep their values.
	 */
	@Override
	public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		List<PropertyChange<Collection>> changes;
		if(!(desc instanceof CollectionDescriptor))
			throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
		
		final CollectionDescriptor collectionDescriptor = (CollectionDescriptor)desc;
		_writeLock.lock();
		try
		{
			changes = super.updateWith(key, caller, desc, suppressChangeSignal);
			// Kept to detect, after both layout steps below, whether the layout object changed and
			// the handlers must move.
			Layout previousLayout = _layout;
			// Until getLayout has loaded it, the layout is a bare database row with no signals or handlers.
			boolean hadLoadedLayout = _hasLoadedLayout.get();
			
			if(collectionDescriptor.openTo != null)
			{
				OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
				if(newValue != null && !newValue.equals(_openTo))
				{
					changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
					_openTo = newValue;
				}
			}
			
			if(collectionDescriptor.allowDownload != null && _allowDownload != collectionDescriptor.allowDownload)
			{
				changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload, collectionDescriptor.allowDownload, caller));
				_allowDownload = collectionDescriptor.allowDownload;
			}
			
			if(collectionDescriptor.horizontalNavigation != null)
			{
				boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
				if(newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled)
				{
					changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", 
							_isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
					_isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
				}
			}
			
			if(collectionDescriptor.readingPosition != null)
			{
				ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
				if(newValue != null && !newValue.equals(_readingPosition))
				{
					changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue, caller));
					_readingPosition = newValue;
				}
			}
			
			if(collectionDescriptor.layout != null)
			{
				Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
				if(newLayout != null && !newLayout.equals(_layout))
				{
					changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
					_layout = newLayout;
				}
			}
			
			// New elements become another paged chunk; the chunk signals then feed
			// loadCardsIntoMatrix.
			if(collectionDescriptor.elements != null)
				_chunks.createPagedChunk(collectionDescriptor.elements);
			
			if(collectionDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = collectionDescriptor.links;
				if(links.containsKey("findElement"))
				{
					String newValue = links.get("findElement").href;
					if(!newValue.equals(_findElementHref))
					{
						changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue, caller));
						_findElementHref = newValue;
					}
				}
				if(links.containsKey("background"))
				{
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
					if(!newValue.equals(_backgroundHref))
					{
						changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue, caller));
						_backgroundHref = newValue;
					}
				}
			}
			
	        // Resolves the layout from the descriptor's own layout first, otherwise from the
	        // layout link converted by the parser.
	        LayoutDescriptor layoutDescriptor = null;
	        if(collectionDescriptor.layout != null)
	        {
	        	layoutDescriptor = collectionDescriptor.layout;
	        }
	        else if(collectionDescriptor.links != null)
	        {
	        	if(collectionDescriptor.links.containsKey("layout"))
	        		layoutDescriptor = _entityParser.linkToLayoutDescriptor(collectionDescriptor.links.get("layout"));
	        }
	        
	        if(layoutDescriptor != null)
	        {
	        	Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
	        	if(newLayout != _layout)
	        	{
	        		changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
    				_layout = newLayout;
	        	}
	        }
	        
	        // On a layout change the handlers move to the new layout. They are only removed from
	        // the previous one if it had been loaded, because a stub row never had them attached.
	        // The matrices of this collection and of its filtered collections are cleared, since
	        // cards are placed by the layout.
	        if(_layout != previousLayout)
	        {
	        	if(previousLayout != null && hadLoadedLayout)
	        	{
	        		previousLayout.getChangedSignal().remove(_layoutChangeHandler);
	        		previousLayout.getInvalidateSignal().remove(_layoutInvalidateHandler);
	        	}
	        	if(_layout != null)
	        	{
	        		_layout.getChangedSignal().add(_layoutChangeHandler);
	        		_layout.getInvalidateSignal().add(_layoutInvalidateHandler);
	        	}
	        	_hasLoadedLayout.set(true);
	        	_matrix = null;
	        	// The filtered collections shown in the browse view lay out their cards by this layout too.
	        	synchronized(_filteredCollection)
	        	{
	        		for(Collection filteredCollection : _filteredCollection.values())
	        			filteredCollection._matrix = null;
	        	}
	        }
			
			// Any change marks the row unsaved and rebuilds the matrix if it was cleared; when it
			// can be built, its cardMatrix change goes out before the property changes below.
			if(!changes.isEmpty())
			{
				_persisted.set(false);
				if(_matrix == null) initializeMatrix();
			}
			// The list is dispatched even when empty unless suppressed.
			if(!suppressChangeSignal)
				_changedSignal.dispatch(changes);
		}
		finally
		{
			_writeLock.unlock();
		}
		
		return changes;
	}
	
	private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler;

	private Signal.Handler<Void> _layoutInvalidateHandler;
	
	/**
	 * Under _refreshLock, returns the current operation when it is a CollectionRefreshOperation,
	 * so concurrent callers share one refresh; otherwise starts a search refresh for search
	 * collections or a collection refresh for others.
	 */
	@Override
	public EntityRefreshOperation refresh()
	{
		synchronized(_refreshLock)
		{
			Operation op = getCurrentStateChangingOperation();
			if(op instanceof CollectionRefreshOperation)
			{
				return (EntityRefreshOperation)op;
			}
			else
			{
				if (isSearch())
					op = _operationFactory.createSearchRefreshOperation(this);
				else
					op = _operationFactory.createCollectionRefreshOperation(this);
				
				try 
				{
					op.start(_executor);
				}
				catch (Operation.DoubleStartException e) 
				{
					// A start failure is only logged; the operation is still returned.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				return (EntityRefreshOperation)op;
			}
		}
	}
	
	public ISignalingPagedChunk getLeadingChunk()
	{
		return (getChunks() != null ? getChunks().getLeadingChunk() : null);
	}
	
	/**
	 * Checks _matrix again under _matrixLock so only one thread builds it. A matrix is only built
	 * when both a leading chunk and a layout exist; the chunk's current elements are appended as a
	 * BACK addition, and the nested loadCardsIntoMatrix sees the new matrix and does not recurse.
	 * Handlers are hooked even when nothing could be built.
	 */
	public void initializeMatrix()
	{
		synchronized(_matrixLock)
		{
			if(_matrix == null)
			{
				ISignalingPagedChunk leadingChunk = getLeadingChunk();
				if(leadingChunk != null && getLayout() != null)
				{
					_matrix = new CardMatrix(getLayout().getCellsPerRow());
					LinkedList<CollectionElement> elements = leadingChunk.getElements();
					if(elements != null)
					{
						ChunkElementsAddedData data = new ChunkElementsAddedData(leadingChunk, elements, ChunkElementsAddedData.LocationAdded.BACK);
						loadCardsIntoMatrix(data);
					}
					_changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
				}
				createElementAddedSignal();
			}
		}
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException 
	{
		return _entityParser.parseCollection(json);
	}

	/**
	 * Reuses an in-flight load-more operation instead of starting a second one. The factory may
	 * return null, in which case nothing starts and null is returned.
	 */
	public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
	{
		Operation op = getCurrentStateChangingOperation();
		if(op instanceof CollectionLoadMoreElementsOperation)
		{
			DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
			return (CollectionLoadMoreElementsOperation)op;
		}
		else
		{
			op = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
			try 
			{
				if(op != null)
					op.start(_executor);
			}
			catch (Operation.DoubleStartException e) 
			{
				DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
			}
			return (CollectionLoadMoreElementsOperation)op;
		}
	}

	private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> data) 
	{
		// Synchronizes on the handler object. It is null when no leading chunk existed as the
		// handlers were set up, so it is then created and attached to the current leading chunk.
		if(_elementsAddedHandler == null)
		{
			createElementAddedSignal();
			ISignalingPagedChunk leading = getLeadingChunk();
			// Loads the chunk's cards only when the handler now exists and the merged-in chunk is
			// the leading one; FRONT makes loadCardsIntoMatrix clear the matrix and lay out the
			// whole chunk again.
			if(_elementsAddedHandler != null && leading == data.getNewValue())
				loadCardsIntoMatrix(new ChunkElementsAddedData(leading, leading.getElements(), ChunkElementsAddedData.LocationAdded.FRONT));
			return;
		}
		synchronized(_elementsAddedHandler)
		{
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)data.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk)data.getNewValue();
			ISignalingPagedChunk leadingChunk = getLeadingChunk();
			
			DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);
			
			// Only the leading chunk cards are shown.			
			if(newChunk == leadingChunk)
			{
				// Start listening to the new chunk.
				newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
				// Discontinue the signal from the previous leading chunk.
				oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
				
				ChunkElementsAddedData addedData = new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT);
				loadCardsIntoMatrix(addedData);
			}
		}
	}
	
	private void loadCardsIntoMatrix(ChunkElementsAddedData data)
	{			
		if(_matrix == null) 
			initializeMatrix();
		
		// If initializeMatrix could not build a matrix (no layout or no leading chunk), _matrix is
		// still null and nothing is laid out until it can be built.
		if(_matrix == null)
			return;
		synchronized(_matrix)
		{
			// Additions to chunks other than the leading one are ignored.
			if(data.chunk == getLeadingChunk())
			{
				List<CollectionElement> chunkElements = data.chunk.getElements();
				// Only proceeds when the chunk holds more elements than the matrix has cards; for
				// example 20 elements against 20 cards means there is nothing new.
				if(chunkElements.size() <= _matrix.getCount())
				{
					DpsLog.w(DpsLogCategory.CHUNKS,"loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",getName());
				}
				else
				{
					List<CollectionElement> itemsToAdd;
					// FRONT clears the matrix and lays out every chunk element again; BACK appends
					// only the added elements, e.g. the 5 new ones when a chunk grows to 25
					// elements while the matrix holds 20 cards.
					if(data.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT))
					{
						_matrix.clear();
						itemsToAdd = data.chunk.getElements();
					}
					else
					{
						itemsToAdd = data.elementsAdded;
					}
					
					List<Card> cards = new ArrayList<Card>();
					for(CollectionElement collectionElement : itemsToAdd)
					{
						boolean shouldShow = true;
						ContentElement<?> content = collectionElement.getContentElement();
						Collection parent = collectionElement.getCollection();
						Layout layout = null;
						if(parent != null) layout = parent.getLayout();
						CardTemplate template = collectionElement.getCardTemplate();
						// Articles are shown unless they are hidden from the browse page outside a
						// search; any other content needs a card template that the parent
						// collection's layout contains.
						if(content instanceof Article)
						{
							if(!isSearch() && ((Article)content).hideFromBrowsePage())
								shouldShow = false;
							else
								shouldShow = true;
						}
						else if(template == null || layout == null || !layout.hasTemplate(template))
						{
							shouldShow = false;
							DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
						}
						
						if(shouldShow)
							cards.add(new Card(collectionElement));
					}		
					
					DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".", cards.size(),getName());

					// The matrix is only laid out again and the row saved in the background when
					// at least one card passed the checks.
					if(cards.size() > 0)
					{
						LayoutAlgorithm.apply(_matrix, cards, null);
						_persisted.set(false);
						backgroundPersist();
					}
				}
			}
		}
	}
	
	/**
	 * Same reuse-or-start pattern as loadMoreElements, keyed on CollectionLoadElementsOperation.
	 */
	public CollectionLoadElementsOperation loadAtAsync(Collection source, LoadAtTarget loadAtTarget)
	{
		Operation op = getCurrentStateChangingOperation();
		if(op instanceof CollectionLoadElementsOperation)
		{
			DpsLog.d(DpsLogCategory.MODEL,"getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
			return (CollectionLoadElementsOperation)op;
		}
		else
		{
			op = _operationFactory.createCollectionLoadElementsOperation(source, loadAtTarget);
			try 
			{
				if(op != null)
					op.start(_executor);
			}
			catch (Operation.DoubleStartException e) 
			{
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return (CollectionLoadElementsOperation)op;
		}
	}
	
	/**
	 * Runs the load on the calling thread and lets any failure propagate.
	 */
	public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable
	{
		getChunks().loadAt(loadAtTarget);
	}

	/**
	 * Discards the current chunks and builds a new chunk list holding the given elements as one
	 * paged chunk.
	 */
	public void setSideloadedCollectionElements(List<CollectionElement> elements)
	{
		_chunks = _entityFactory.createCollectionChunks(this);
		_chunks.createPagedChunk(elements);
	}

	/**
	 * Creates the chunk list on first use, including on instances whose postConstruct has not run.
	 */
	public IChunkList getChunks()
	{
		_readLock.lock();
		try
		{
			if(_chunks == null) _chunks = _entityFactory.createCollectionChunks(this);
			return _chunks;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * May still return null when no leading chunk or layout exists to build from.
	 */
	public CardMatrix getMatrix()
	{
		_readLock.lock();
		try
		{
			if(_matrix == null) initializeMatrix();
			return _matrix;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	@DatabaseField (columnName = "openTo")
	private OpenTo _openTo;
	public OpenTo getOpenTo()
	{
		_readLock.lock();
		try
		{
			return _openTo;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * A null allowDownload counts as not pinnable.
	 */
	public boolean isPinnable() 
	{
		_readLock.lock();
		try
		{
			if (_allowDownload != null && _allowDownload)
				return true;
			else
				return false;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isHorizontalNavigationEnabled() 
	{
		_readLock.lock();
		try
		{
			return _isHorizontalNavigationEnabled;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public ReadingPosition getReadingPosition()
	{
		_readLock.lock();
		try
		{
			return _readingPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getFindElementHref()
	{
		_readLock.lock();
		try
		{
			return _findElementHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicBackgroundHref()
	{
		_readLock.lock();
		try
		{
			return _backgroundHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * Returns the background's default href, or null when the collection has no background link.
	 */
	public String getBackgroundHref()
	{
		_readLock.lock();
		try
		{
			return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * getAndSet lets only the first caller load the layout: it replaces the foreign stub with the
	 * full row under Layout.DATABASE_LOCK and attaches the layout handlers. The flag is set even
	 * when _layout is null or the query fails, so the load is never retried.
	 */
	public Layout getLayout()
	{
		if(!_hasLoadedLayout.getAndSet(true) && _layout != null)
		{
			try 
			{
				synchronized(Layout.DATABASE_LOCK)
				{
					_layout = Layout.getDao().queryForId(_layout.getId());
				}
				_layout.getChangedSignal().add(_layoutChangeHandler);
				_layout.getInvalidateSignal().add(_layoutInvalidateHandler);
			} 
			catch (SQLException e) 
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
			}
		}
		
		_readLock.lock();
		try
		{
			return _layout;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public boolean isIssue() {
		_readLock.lock();
		try {
			return _isIssue == null ? false : _isIssue;
		} 
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * True only when the collection is not a shell, its matrix exists, its layout is loaded and
	 * not a shell, and every card template of the layout reports distilled output for this matrix
	 * at the usable screen size; a layout with no templates counts as distilled.
	 */
	public boolean isDistilled(Context context) 
	{
		if (!isShell() && _matrix != null && getLayout() != null && !getLayout().isShell()) 
		{
			for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates())
				if(!layoutTemplate.getCardTemplate().hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context)))
					return false;
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	public boolean isSearch()
	{
		return _isSearch;
	}
	
	public String getSearchKeyword()
	{
		return _searchKeyword;
	}
	
	public HashMap<String, String> getRestrictedContentMetadataMap()
	{
		return _restrictedContentMetadataMap;
	}

	@Override
	protected Dao<Collection, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
	
	public int incrementViewCount()
	{
		_writeLock.lock();
		try
		{
			_openCount++;
		}
		finally
		{
			_writeLock.unlock();
		}
		return _openCount;
	}
	
	/**
	 * A null hash checks the "NO_HASH" entry, the same key getOrCreateFilteredCollection uses for
	 * data without a hash.
	 */
	public boolean hasFilteredCollection(String hash)
	{
		_readLock.lock();
		try
		{
			return _filteredCollection.containsKey(hash == null ? "NO_HASH" : hash);
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * A null id returns null. When no row has the id or the query fails, data is null and the call
	 * returns the "NO_HASH" filtered collection.
	 */
	public FilteredCollection getOrCreateFilteredCollection (String id)
	{
		_readLock.lock();
		try
		{
			if(id != null)
			{
				FilteredCollectionData data = null;
				try 
				{
					synchronized(FilteredCollectionData.DATABASE_LOCK)
					{
						data = FilteredCollectionData.getDao().queryForId(id);
					}
				} 
				catch (SQLException e) 
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
				}
				return getOrCreateFilteredCollection(data);
			}
			else
				return null;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * The factory turns the descriptor into FilteredCollectionData; a null descriptor returns
	 * null.
	 */
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc)
	{
		_readLock.lock();
		try
		{
			FilteredCollection result = null;
			if(desc != null)
			{
				FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);
				return getOrCreateFilteredCollection(data);
			}
			else
				return result;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * One FilteredCollection per visibility hash: two data objects with hash "abc" share one
	 * instance, created from whichever arrived first, and null data or a null hash share the
	 * "NO_HASH" entry.
	 */
	public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data)
	{
		_readLock.lock();
		try
		{
			synchronized(_filteredCollection)
			{
				String visibilityHashKey;
				if(data == null || data.getVisibilityHash() == null) 
					visibilityHashKey = "NO_HASH";
				else
					visibilityHashKey = data.getVisibilityHash();
				FilteredCollection fc = _filteredCollection.get(visibilityHashKey);
				if(fc == null)
				{
					fc = _entityFactory.createFilteredCollection(this, data);
					_filteredCollection.put(visibilityHashKey, fc);
				}
				return fc;
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * Search collections are never written to the database.
	 */
	@Override
	public void persist() throws SQLException
	{
		if(!isSearch()) super.persist();
	}
	
	/**
	 * Looks up the existing entitlement for this collection's product ids and returns it only when
	 * isEntitlement is true; otherwise null.
	 */
	public Entitlement getEntitlement()
	{
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
		if (entitlement != null && !entitlement.isEntitlement())
			entitlement = null;
		
		return entitlement;
	}
}
