/*
 * Abstract base for content descriptors. It adds titles, abstracts, keywords, product ids,
 * authorship, ad metadata, a share URL, a sort value and an availability date to the entity
 * fields.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor {
    public String title = null;
    public String shortTitle = null;
    public String longAbstract = null;
    public String shortAbstract = null;
    /**
     * Declared as ArrayList, while productIds below uses the List interface, so only an ArrayList
     * can be assigned here.
     */
    public ArrayList<String> keywords = null;
    public List<String> productIds = null;
    public String department = null;
    public String category = null;
    public String author = null;
    public String authorUrl = null;
    public Boolean isAd = null;
    public String adType = null;
    public String adCategory = null;
    public String advertiser = null;
    public String importance = null;
    public String socialShareUrl = null;
    public String sortValue = null;
    public Date availabilityDate = null;
}
