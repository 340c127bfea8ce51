/*
 * Describes a collection of content: search settings, download and navigation options, its
 * elements page, layout, card templates, and a visibility response used for filtering.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.HashMap;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.entitlement.ContentVisibilityResponse;

public class CollectionDescriptor extends ContentDescriptor {
    public Boolean isSearch = false;
    public String searchKeyword = null;
    public String openTo = null;
    public Boolean allowDownload = null;
    public Boolean isIssue = null;
    public Integer maxSize = null;
    public Boolean horizontalNavigation = null;
    public String readingPosition = null;
    public ElementsDescriptor elements = null;
    public LayoutDescriptor layout = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
    public HashMap<String, String> restrictedCollectionMap = null;
    public ContentVisibilityResponse contentVisibilityResponse = null;

    /**
     * Returns true exactly when a contentVisibilityResponse has been set; a collection without one
     * is reported as not filterable.
     */
    public boolean isFilterable() {
        return contentVisibilityResponse != null;
    }

}
