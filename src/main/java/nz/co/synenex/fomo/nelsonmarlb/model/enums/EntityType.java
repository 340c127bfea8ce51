/*
 * Names the supported content entity types and converts between them and three string forms: a
 * camelCase key for parsing, a class-style name from toString, and an id form from toEdsIdString.
 * Entities map to values through instanceof checks. The forms differ, so a string from one method
 * cannot always be parsed by another.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.enums;

import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Banner;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.SharedResource;

/**
 * List of entity types currently supported
 */
public enum EntityType {
    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    DYNAMIC_BANNER("dynamicBanner"),
    PUBLICATION("publication"),
    SHARED_RESOURCE("sharedResource"),
    FILTERED_COLLECTION("filteredCollection");

    /**
     * Key matched case-sensitively by parse(String) only; parse(CARD_TEMPLATE.toString()) returns
     * null because "CardTemplate" differs from "cardTemplate".
     */
    private String _value;

    private EntityType(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        // VIEW reports itself as "Collection", matching the Collection model class rather than its
        // "view" key.
        switch (this) {
            case VIEW:
                return "Collection";
            case CARD_TEMPLATE:
                return "CardTemplate";
            case LAYOUT:
                return "Layout";
            case ARTICLE:
                return "Article";
            case BANNER:
                return "Banner";
            case DYNAMIC_BANNER:
                return "DynamicBanner";
            case PUBLICATION:
                return "Publication";
            case SHARED_RESOURCE:
                return "SharedResource";
            case FILTERED_COLLECTION:
                return "FilteredCollection";
            default:
                return null;
        }
    }

    public String toEdsIdString() {
        // VIEW and FILTERED_COLLECTION share the id "view", so this form cannot tell them apart;
        // every other type falls back to toString, e.g. ARTICLE gives "Article".
        switch (this) {
            case VIEW:
            case FILTERED_COLLECTION:
                return "view";
            default:
                return toString();
        }
    }

    /**
     * Parses a string representation and identifies the corresponding EntityType value
     * @param value string representation of the object type
     * @return a corresponding EntityType value
     */
    public static EntityType parse(String value) {
        // A null or differently cased value matches nothing here.
        for (EntityType type : values()) {
            if (type._value.equals(value))
                return type;
        }

        // "collection" is an extra alias for VIEW; anything else unmatched yields null.
        if ("collection".equals(value)) {
            return VIEW;
        } else {
            return null;
        }
    }

    public static EntityType parse(Entity entity) {
        // FilteredCollection is tested before Collection so that, if it extends Collection, it
        // maps to FILTERED_COLLECTION rather than VIEW; null or any other type yields null.
        return (entity instanceof Article) ? EntityType.ARTICLE :
                (entity instanceof FilteredCollection) ? EntityType.FILTERED_COLLECTION :
                        (entity instanceof Collection) ? EntityType.VIEW :
                                (entity instanceof CardTemplate) ? EntityType.CARD_TEMPLATE :
                                        (entity instanceof Layout) ? EntityType.LAYOUT :
                                                (entity instanceof Banner) ? EntityType.BANNER :
                                                        (entity instanceof DynamicBanner) ? EntityType.DYNAMIC_BANNER :
                                                                (entity instanceof Publication) ? EntityType.PUBLICATION :
                                                                        (entity instanceof SharedResource) ? EntityType.SHARED_RESOURCE : null;
    }
}
