/*
 * Maps a model entity to the versioned JSON media type string that describes its kind, using a
 * single instanceof chain in getMimeType. One instance is shared through the singleton scope.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;

@Singleton
public class VersionedEntityMimeTypes {
	
	/**
	 * Each value pairs a media type with a version parameter, for example version=1 for
	 * publications and version=2 for views and articles.
	 */
	public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	
	public static String VIEW = "application/vnd.adobe.view+json; version=2";
	
	public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
	
	public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	
	public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
	
	public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	
	public static String BANNER = "application/vnd.adobe.banner+json; version=1";
	
	public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
	
	public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	
	public static String SEARCH = "application/vnd.adobe.search+json; version=2";
	
	public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
	
	@Inject
	public VersionedEntityMimeTypes() {
	}
	
	/**
	 * The first matching type wins, so if one listed model class extends another listed later, the
	 * earlier branch decides. For example, a Collection whose isSearch returns true yields the
	 * search type at version 2 rather than the view type.
	 */
	public String getMimeType(Entity entity) {
		String mimeType = null;
		
		if (entity instanceof Publication) {
			mimeType = VersionedEntityMimeTypes.PUBLICATION;
		} else if (entity instanceof Collection) {
			if (((Collection) entity).isSearch()) {
				mimeType = VersionedEntityMimeTypes.SEARCH;
			} else {
				mimeType = VersionedEntityMimeTypes.VIEW;
			}
		} else if (entity instanceof Layout) {
			mimeType = VersionedEntityMimeTypes.LAYOUT;
		} else if (entity instanceof Article) {
			mimeType = VersionedEntityMimeTypes.ARTICLE;
		} else if (entity instanceof Banner) {
			mimeType = VersionedEntityMimeTypes.BANNER;
		} else if (entity instanceof DynamicBanner) {
			mimeType = VersionedEntityMimeTypes.DYNAMIC_BANNER;
		} else if (entity instanceof CardTemplate) {
			mimeType = VersionedEntityMimeTypes.CARD_TEMPLATE;
		} else {
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found: %s", (entity == null ? null : entity.getClass().getSimpleName()));
		}
		
		return mimeType;
	}
	
}
