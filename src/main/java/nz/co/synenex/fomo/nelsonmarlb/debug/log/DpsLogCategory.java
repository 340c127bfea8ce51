/*
 * Defines each log category as a tag plus an on/off flag, which DpsLog checks before it logs.
 * Constants built with the one-argument constructor are enabled. Six constants are built disabled,
 * and two pass true explicitly.
 */
package nz.co.synenex.fomo.nelsonmarlb.debug.log;

/**
 * Enum class of the log categories.  Each category type has a flag that
 * can be used to selectively enable and disable the logging.
 */
public enum DpsLogCategory {

    ACQUISITION_TRACKING("ACQUISITION_TRACKING", true),
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE_VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH_VIEW"),
    BACKDOOR("BACKDOOR"),
    BITMAP_POOLING("BITMAP_POOLING", false),
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    BROWSE_VIEW("BROWSE_VIEW"),
    CARD_VIEW("CARD_VIEW"),
    CHUNKS("CHUNKS"),
    CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
    CONFIG("CONFIG"),
    CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    CONTENT_PROCESSING("CONTENT_PROCESSING"),
    CONTENT_UPDATE("CONTENT_UPDATE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    /**
     * At exactly 23 characters, this is the longest tag here, and it passes the length check
     * unchanged.
     */
    IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
    DRAWER("DRAWER"),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
    FRAGMENT("FRAGMENT"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HUD("HUD"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS_BRIDGE"),
    LOGGING("LOGGING"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PDF("PDF"),
    PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
    PDF_HYPER_LINK("PDF_HYPER_LINK"),
    PERFORMANCE("PERFORMANCE", false),
    PINNING("PINNING"),
    PLUGIN("PLUGIN"),
    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
    PLUGIN_DEVICE("PLUGIN_DEVICE"),
    PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"),
    PLUGIN_USER("PLUGIN_USER"),
    PREFETCH("PREFETCH"),
    PREFLIGHT("PREFLIGHT"),
    PROOFING("PROOFING"),
    PURCHASING("PURCHASING"),
    PUSH("PUSH"),
    RENDERER("RENDERER", false),
    SCROLL_VIEW("SCROLL_VIEW"),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    TEST("TEST"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW"),
    ;
    /**
     * Returns the flag set at construction; nothing in this enum changes it afterwards.
     */
    public boolean isEnabled() {
        return (_isEnabled);
    }

    public String getTag() {
        return (_tag);
    }

    /**
     * Field initializers run before the constructor body, so this default of true is set first and
     * the two-argument constructor's assignment replaces it.
     */
    private boolean _isEnabled = true;
    private final String _tag;

    // log tags are limited to 23 characters
    private DpsLogCategory(final String tag) {
        // A null tag falls back to "INVALIDTAG". A longer tag keeps only characters 0 to 22, so
        // none of the categories listed here is cut.
        _tag = tag != null
               ? ((tag.length() > 23)
                  ? tag.substring(0, 23) : tag) : "INVALIDTAG";
    }

    private DpsLogCategory(final String tag, final boolean isEnabled) {
        // Chains to the one-argument constructor, so the truncation and the null fallback apply to
        // these constants too.
        this(tag);
        _isEnabled = isEnabled;
    }
}
