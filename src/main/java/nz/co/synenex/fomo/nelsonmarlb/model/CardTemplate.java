/*
 * Stores a card layout template with ORMLite and keeps it in step with descriptors parsed from
 * JSON. Each template built from a descriptor gets a unique sequential index. updateWith changes
 * the template field by field, records each change, and dispatches the changes to listeners after
 * releasing the write lock. Each template also caches the distilled layout it computes for a given
 * card matrix and dimension. Nested enums turn layout and alignment strings into values.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import android.util.DisplayMetrics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.browseview.utils.CardTemplateDistiller;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.persistence.ModelObjectCache;
import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.persistence.Persistent;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.EntityDeliveryServiceParserException;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.PrimitiveUtils;

@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent
{
	//Static Injection
	@Inject
	static PersistenceManager _persistenceManager;
	
	//Database field Name Defines
	protected static final String TABLE_NAME = "CardTemplate";
	
	protected static final String CARD_BLUEPRINT = "cardBlueprint";
	protected static final String INDEX = "index";
	protected static final String HEIGHT = "height";
	protected static final String WIDTH = "width";
	protected static final String MARGINS = "margins";
	protected static final String PADDING = "padding";
	protected static final String BORDERS = "borders";
	protected static final String BACKGROUND_COLOR = "backgroundColor";
	protected static final String IMAGE = "image";
	protected static final String METDATA_GROUP = "metadataGroup";
	
	/**
	 * Created lazily by getDao and shared by every instance.
	 */
	static Dao<CardTemplate, String> _dao = null;
	/**
	 * Row count read once from the table and then advanced by getNextIndex; it is -1 until the
	 * first read.
	 */
	private static int _count = -1;
	/**
	 * Guards database access for this table; getDatabaseLock hands it to the superclass.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	//Class Fields
	@DatabaseField(columnName = INDEX, unique = true)
	private int _index;
	/**
	 * A width of -1 means the card spans all matrix columns, as CardMatrix reads it.
	 */
	@DatabaseField(columnName = WIDTH)
	private int _width;
	@DatabaseField(columnName = HEIGHT)
	private int _height;
	@DatabaseField(columnName = CARD_BLUEPRINT)
	private CardBlueprint _blueprint;
	@DatabaseField(columnName = BACKGROUND_COLOR)
	private int _backgroundColor;
	/**
	 * The ORMLite SERIALIZABLE data type stores each map or object as serialized bytes in one
	 * column.
	 */
	@DatabaseField(columnName = BORDERS, dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
	@DatabaseField(columnName = MARGINS, dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _margins;
	@DatabaseField(columnName = PADDING, dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _padding;
	@DatabaseField(columnName = IMAGE, dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.TemplateImage _image;
	@DatabaseField(columnName = METDATA_GROUP, dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.MetadataGroup _metadataGroup;
	
	/**
	 * True only for templates built from a descriptor.
	 */
	private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
	@Inject
	EntityDeliveryServiceParser _entityParser;
	/**
	 * Keyed by matrix and dimension, and kept in memory only, since it is not a database field.
	 */
	private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();
	
	@SuppressWarnings("unchecked")
	public static Dao<CardTemplate, String> getDao() throws SQLException
	{
		// Requires _persistenceManager to be injected before the first call.
		if( _dao == null )
		{
			_dao = _persistenceManager.createDao(CardTemplate.class, CardTemplate.TABLE_NAME);
		}
		
		return _dao;
	}
	
	/**
	 * Seeds the counter from the table's row count on first use, then hands out consecutive
	 * values. For example, with 5 stored rows the first call returns 5 and leaves 6 for the next
	 * call. If countOf throws, _count stays -1 and the next call tries again.
	 */
	public static synchronized int getNextIndex() throws SQLException
	{
		if (_count == -1)
		{
			synchronized (DATABASE_LOCK)
			{
				_count = (int) getDao().countOf();
			}
		}
		
		return _count++;
	}
	
	//Ctor
	public CardTemplate()
	{
		// Marks the object as already stored; ORMLite and the inject adapter build instances
		// through this constructor.
		_persisted.set(true);
	}
	
	public CardTemplate(CardTemplateDescriptor desc)
	{
		super(desc);
		
		try 
		{
			// If the count query fails, the error is only logged and _index keeps its default of
			// 0.
			_index = getNextIndex();
		} 
		catch (SQLException e) 
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
		}
		
		_width = PrimitiveUtils.safeAssign(desc.width);
		_height = PrimitiveUtils.safeAssign(desc.height);
		_blueprint = desc.blueprint;
		_backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
		_borders = desc.borders;
		_margins = desc.margins;
		_padding = desc.padding;
		_image = desc.image;
		_metadataGroup = desc.metadataGroup;
		
		// Marks the publication as loaded; on the no-argument path this flag stays false.
		_hasLoadedPublication.set(true);
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		try 
		{
			// Registers this instance in the DAO's object cache under its id, assuming that cache
			// is a ModelObjectCache. An SQLException is logged and the object stays usable.
			ModelObjectCache objectCache = (ModelObjectCache)getDao().getObjectCache();
			objectCache.silentPut(CardTemplate.class, getId(), this);
		} 
		catch (SQLException e) 
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}
	
	@Override 
	public String getType() 
	{ 
		return TABLE_NAME; 
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException 
	{
		return _entityParser.parseCardTemplate(json);
	}
	
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		if (!(desc instanceof CardTemplateDescriptor))
		{
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate"); 
		}
		
		CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;
		_writeLock.lock();
		List<PropertyChange<CardTemplate>> changeList = null;
		try
		{
			// The superclass runs with its change signal suppressed, so its changes and this
			// class's changes go out together in one dispatch at the end.
			changeList = super.updateWith(key, caller, desc, true);
			// Scalar fields count as changed only when present and different. For example, with
			// _width 2, a ctd.width of 2 records nothing, while 3 records a change from 2 to 3.
			if (ctd.width != null && !ctd.width.equals(_width))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, WIDTH, _width, ctd.width, caller));
				_width = ctd.width;
			}
			if (ctd.height != null && !ctd.height.equals(_height))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, HEIGHT, _height, ctd.height, caller));
				_height = ctd.height;
			}
			if (ctd.blueprint != null && !ctd.blueprint.equals(_blueprint))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, CARD_BLUEPRINT, _blueprint, ctd.blueprint, caller));
				_blueprint = ctd.blueprint;
			}
			if (ctd.backgroundColor != null && !ctd.backgroundColor.equals(_backgroundColor))
			{
				changeList.add(new PropertyChange<CardTemplate>(this, BACKGROUND_COLOR, _backgroundColor, ctd.backgroundColor, caller));
				_backgroundColor = ctd.backgroundColor;
			}
			// The map and object fields are recorded whenever they are present, even if equal to
			// the current value, because only null is checked.
			if (ctd.borders != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, BORDERS, _borders, ctd.borders, caller));
				_borders = ctd.borders;
			}
			if (ctd.margins != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, MARGINS, _margins, ctd.margins, caller));
				_margins = ctd.margins;
			}
			if (ctd.padding != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, PADDING, _padding, ctd.padding, caller));
				_padding = ctd.padding;
			}
			if (ctd.image != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, IMAGE, _image, ctd.image, caller));
				_image = ctd.image;
			}
			if (ctd.metadataGroup != null)
			{
				changeList.add(new PropertyChange<CardTemplate>(this, METDATA_GROUP, _metadataGroup, ctd.metadataGroup, caller));
				_metadataGroup = ctd.metadataGroup;
			}
			
			if (!changeList.isEmpty())
			{
				// Any change marks the object as needing to be saved again.
				_persisted.set(false);
			}
		}
		finally
		{
			// The lock is released before dispatch, so listeners run without holding it. The
			// signal also fires if a later step throws after the list has been created.
			_writeLock.unlock();

			if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) 
			{
				_changedSignal.dispatch(changeList);
			}
		}
		
		return changeList;
	}
	
	//Getters
	public int getIndex() { return _index; }
	public int getWidth() { return _width; }
	public int getHeight() { return _height; }
	/**
	 * These lookups read maps taken from the descriptor and return null for a side the map does
	 * not contain.
	 */
	public String getMargin(Layout margin) { return _margins.get(margin); }
	public String getPadding(Layout padding) { return _padding.get(padding); }
	public CardBlueprint getBlueprint() { return _blueprint; } 
	public int getBackgroundColor() { return _backgroundColor; }
	public CardTemplateDescriptor.Border getBorder(Layout boarder) { return _borders.get(boarder); }
	public CardTemplateDescriptor.TemplateImage getImage() { return _image; }
	public CardTemplateDescriptor.MetadataGroup getMetadataGroup() { return _metadataGroup; }
	
	@Override
	protected Dao<CardTemplate, String> getInternalDao() throws SQLException
	{
		// Lets the superclass reach the shared DAO and the table lock.
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock() 
	{
		return DATABASE_LOCK;
	}
	
	public boolean hasDistilled(CardMatrix matrix, Dimension dimension)
	{
		// The key joins the matrix's hashCode with the dimension's string form. CardMatrix does
		// not override hashCode, so each entry belongs to one matrix object.
		return _distilledCache.containsKey(matrix.hashCode() + "_" + dimension);
	}
	
	public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension dimension)
	{
		return _distilledCache.get(matrix.hashCode() + "_" + dimension);
	}
	
	public void distill(DistilledCardTemplate distilled, int cellWidth, int cellHeight, int margin, int gutter, 
			int numColumns, DisplayMetrics displayMetrics, CardMatrix matrix, Dimension dimension)
	{
		// Shell templates are only logged and nothing is cached, so hasDistilled stays false for
		// them.
		if (isShell())
		{
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
		}
		else
		{
			// Fills the caller's object in place, then caches that same object.
			CardTemplateDistiller.distill(distilled, this, cellWidth, cellHeight, margin, gutter, numColumns, displayMetrics);
			_distilledCache.put(matrix.hashCode() + "_" + dimension, distilled);
		}
	}
	
	//Enums
	public enum Layout
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}
	
	public enum CardBlueprint
	{
		IMAGE_ON_TOP,
		IMAGE_ON_LEFT,
		IMAGE_ON_RIGHT,
		FULL_IMAGE,
		METADATA_ONLY;
		
		public static CardBlueprint parse(String layout)
		{
			// Maps the layout strings to blueprints, with "no-image" becoming METADATA_ONLY. Any
			// other value is logged and null is returned, as in the two parse methods below.
			CardBlueprint blueprint = null;
			if( layout.equals( "no-image" ) )
			{
				blueprint = METADATA_ONLY;
			}
			else if ( layout.equals( "full-image" ) )
			{
				blueprint = FULL_IMAGE;
			}
			else if ( layout.equals( "image-top" ) )
			{
				blueprint = IMAGE_ON_TOP;
			}
			else if ( layout.equals( "image-left" ) )
			{
				blueprint = IMAGE_ON_LEFT;
			}
			else if ( layout.equals( "image-right" ) )
			{
				blueprint = IMAGE_ON_RIGHT;
			}
			else
			{
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
			}
			
			return blueprint;
		}
	}
	
	public enum GroupAlignment
	{
		TOP,
		CENTER,
		BOTTOM;
		
		public static GroupAlignment parse(String align)
		{
			GroupAlignment alignment = null;
			if (align.equals("top"))
			{
				alignment = TOP;
			}
			else if (align.equals("middle"))
			{
				// "middle" maps to CENTER.
				alignment = CENTER;
			}
			else if (align.equals("bottom"))
			{
				alignment = BOTTOM;
			}
			else
			{
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
			}
			
			return alignment;
		}
	}

	public enum TextAlignment
	{
		LEFT,
		CENTER,
		RIGHT;
		
		public static TextAlignment parse(String align)
		{
			TextAlignment alignment = null;
			
			if(align.equals("left"))
			{
				alignment = LEFT;
			}
			else if (align.equals("center"))
			{
				alignment = CENTER;
			}
			else if (align.equals("right"))
			{
				alignment = RIGHT;
			}
			else
			{
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
			}
			
			return alignment;
		}
	}
}
