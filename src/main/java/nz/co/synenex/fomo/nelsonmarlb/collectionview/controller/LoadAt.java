package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import java.io.Serializable;
import java.util.ArrayList;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

/**
 * Encapsulates target collection and optional article to load at to CV
 * 
 * Can optionally include a helper to restrict loadAt search to just the top level content
 * currently visible
 */
public class LoadAt implements Serializable
{
	public enum Type
	{
		LOAD_VIA_TOP_LEVEL_CONTENT,		// Locate the position via the current top level content (only searches visibly loaded content)
		LOAD_VIA_ELEMENT_ID_INDIRECT,	// Given a parent publicationid and collectionelementid of COLLECTION type, locate content id indirectly via a content search
		LOAD_VIA_ELEMENT_ID_DIRECT,		// Directly Load via a collectionelementid
		LOAD_VIA_FIND_ELEMENT,			// Scan the datasource for an article of a given fragment
		LOAD_VIA_GET_ENTITY,			// Entity to load via get api call
		LOAD_VIA_LOCAL_CACHE,			// Entity to load via local cache of collection elements
		LOAD_VIA_SIDELOADING,			// Entity to load via sideloading
		LOAD_VIA_PHONEGAP_SERVER,		// Entity to load via phonegap server
		LOAD_VIA_SEARCH,				// Restrict search to just a given search string
		LOAD_VIA_SEARCH_RESULT			// Entity to load via search result
	}

	public enum TargetType
	{
		VIEW("view"),
		ARTICLE("article");
		
		/**
		 * This field is the lowercase label and is separate from Enum.name(), which returns "VIEW"
		 * or "ARTICLE".
		 */
		public final String name;
		TargetType(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * type says whether name refers to a view or an article.
	 */
	public static class Target implements Serializable
	{
		public TargetType type;
		public String name;
		
		public Target(TargetType type, String name)
		{
			this.type = type;
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return "[ " + getClass().getSimpleName() + ":" + hashCode() +
					" type=" + type +
					", name=" + name +					
					" ]";
		}
	}
	
	/**
	 * Always of type VIEW. It can only be built inside this package.
	 */
	public static class CollectionTarget extends Target
	{
		public Collection.OpenTo openTo;
		
		CollectionTarget(String name, Collection.OpenTo openTo)
		{
			super(TargetType.VIEW, name);
			this.openTo = openTo;
		}
	}
	
	/**
	 * Always of type ARTICLE, with an optional fragment.
	 */
	public static class ArticleTarget extends Target
	{
		public String fragment;

		ArticleTarget(String name, String fragment)
		{
			super(TargetType.ARTICLE, name);
			this.fragment = fragment;
		}
	}
	
	/**
	 * Type of lookup this LoadAt is for
	 */
	private final Type _type;
	
	/**
	 * LoadAt collection element id, if Type LOAD_VIA_ELEMENT_ID_*
	 */
	private Integer _collectionElementId;
	private final CollectionTarget _parentTarget;
	private final Target _childTarget;
	
	/**
	 * Publication id for this loadAt, if Type !LOAD_VIA_TOP_LEVEL_CONTENT
	 */
	private final String _publicationId;
	
	/**
	 * Top level CollectionElement id for this loadAt, if Type !LOAD_VIA_TOP_LEVEL_CONTENT
	 */
	private final Integer _topLevelCollectionElementId;
	
	/**
	 * Top level Collection for this loadAt, if Type !LOAD_VIA_TOP_LEVEL_CONTENT
	 */
	private final String _topLevelCollectionId;
	
	/**
	 * list of directories for sideloading
	 */
	private final ArrayList<String> _sideloadDirs;
	
	/**
	 * search string for Type LOAD_VIA_SEARCH
	 */
	private final String _searchString;
	
	/**
	 * list of article descriptors for phonegap server
	 */
	private final ArrayList<ArticleDescriptor> _articleDescriptors;
	
	/**
	 * url of the phonegap server
	 */
	private final String _phonegapServer;
		
	/**
	 * With no context, the publication id and both top-level ids stay null.
	 */
	public LoadAt(Type type, Integer collectionElementId)
	{
		this(type, collectionElementId, (CollectionTarget)null, (Target)null, (CollectionContext)null);
	}

	public LoadAt(Type type, Integer collectionElementId, CollectionContext collectionContext)	
	{
		this(type, collectionElementId, (CollectionTarget)null, (Target)null, collectionContext);
	}
	
	public LoadAt(Type type,  Integer collectionElementId, CollectionTarget parentTarget, Target childTarget, CollectionContext collectionContext)
	{
		this._type = type;
		this._collectionElementId = collectionElementId;
		this._parentTarget = parentTarget;
		this._childTarget = childTarget;
		// A non-null context must supply a current Publication, a drawer element and a drawer
		// collection, or this throws. type is never checked against the constructor used; each
		// constructor decides which fields are set.
		this._publicationId = (collectionContext != null) ? ((Publication) collectionContext.getPublication().getCurrent()).getId() : null;
		this._topLevelCollectionElementId = (collectionContext != null) ? collectionContext.getDrawerCollectionElement().getId() : null;
		this._topLevelCollectionId = (collectionContext != null) ? collectionContext.getDrawerCollection().getId() : null;
		this._sideloadDirs = null;
		this._searchString = null;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	/**
	 * Search form. The element id is set to -1, not null. A call with a null third argument cannot
	 * choose between this constructor and the phonegap one, so the null needs a cast.
	 */
	public LoadAt(Type type, String searchString, Target childTarget)
	{
		this._type = type;
		_collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = childTarget;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = null;
		this._searchString = searchString;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}
	
	/**
	 * Sideloading form. Only the type and directories are set; the element id is -1.
	 */
	public LoadAt(Type type, ArrayList<String> sideloadDirs)
	{
		this._type = type;
		_collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = sideloadDirs;
		this._searchString = null;
		this._articleDescriptors = null;
		this._phonegapServer = null;
	}

	/**
	 * Phonegap form. Only the type, server and descriptors are set; the element id is -1.
	 */
	public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors)
	{
		this._type = type;
		_collectionElementId = -1;
		this._parentTarget = null;
		this._childTarget = null;
		this._publicationId = null;
		this._topLevelCollectionElementId = null;
		this._topLevelCollectionId = null;
		this._sideloadDirs = null;
		this._searchString = null;
		this._phonegapServer = phonegapServer;
		this._articleDescriptors = articleDescriptors;
	}

	public Type getType() {
		return _type;
	}

	/**
	 * @return collectionElementId of the load at, only valid for loadats of type LOAD_VIA_ELEMENT_ID_*
	 */
	Integer getCollectionElementId() {
		return _collectionElementId;
	}
	
	CollectionTarget getParentTarget()
	{
		return _parentTarget;
	}
	
	Target getChildTarget()
	{
		return _childTarget;
	}

	/**
	 * Get the publicationid
	 */
	public String getPublicationId()
	{
		return _publicationId;
	}
	
	/**
	 * Get the top level collectionelementid
	 */
	Integer getTopLevelCollectionElementId()
	{
		return _topLevelCollectionElementId;
	}
	
	ArrayList<String> getSideloadDirs()
	{
		return _sideloadDirs;
	}
	
	String getPhonegapServer()
	{
		return _phonegapServer;
	}
	
	ArrayList<ArticleDescriptor> getArticleDescriptors()
	{
		return _articleDescriptors;
	}
	
	String getSearchString()
	{
		return _searchString;
	}

	/**
	 * _collectionElementId is the only field that is not final, and this is the only way to change
	 * it after construction.
	 */
	void setCollectionElementId(Integer collectionElementId) {
		this._collectionElementId = collectionElementId;
	}

	/**
	 * Sideload directories, article descriptors and the phonegap server are not included.
	 */
	@Override
	public String toString() {
		return "[ " + getClass().getSimpleName() + ":" + hashCode() + 
				", type=" + _type + 
				", collectionElementId=" + _collectionElementId + 
				", parentTarget=" + _parentTarget +
				", childTarget=" + _childTarget +
				", publicationId=" + _publicationId +
				", topLevelCollectionId=" + _topLevelCollectionId +
				", topLevelCollectionElementId=" + _topLevelCollectionElementId +
				", searchString=" + _searchString +
				" ]";
	}
}
