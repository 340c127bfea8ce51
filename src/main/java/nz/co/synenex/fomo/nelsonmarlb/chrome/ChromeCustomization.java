/*
 * Loads the app theme manifest and answers styling questions from it: which style descriptor
 * applies to a view type, how to tint a drawable, HUD visibility, pinch zoom, and whether the
 * drawer or sign-in entry is hidden. initStyles or initWithTheme must run first; until a theme is
 * installed every query returns null or its default. Style lookups go through
 * getStyleDescriptorFor, which merges inherited values into the descriptor objects held by the
 * theme on first use, so later callers get that same merged instance. HUD visibility is parsed
 * lazily from the theme, and those cached values are cleared whenever the theme is replaced.
 */
package nz.co.synenex.fomo.nelsonmarlb.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;

/**
 * Singleton scope means every injected user shares one theme state; the injected fields are
 * package-visible so the injector can set them after construction.
 */
@Singleton
public class ChromeCustomization {

    @Inject
    ChromeParser _chromeParser;
    @Inject
    FontUtils _fontUtils;

    /**
     * The parsed manifest; null until a theme is installed, and every query treats null as no
     * customization.
     */
    private ChromeThemeDescriptor _currentThemeDescriptor = null;
    /**
     * Cached HUD visibility values derived from _currentThemeDescriptor; initWithTheme clears them
     * so they are recomputed for a new theme.
     */
    private HudVisibility _currentPhoneHudVisibility = null;
    private HudVisibility _currentTabletHudVisibility = null;

    @Inject
    public ChromeCustomization() {
        // This constructor is required for dagger injection.
    }

    /**
     * Reads appTheme-manifest.json from the app assets and installs the parsed theme. A missing
     * file or malformed JSON raises IOException, which is only logged, so the previous theme, or
     * none, stays in place and the app runs uncustomized.
     */
    public void initStyles() {
        try {
            InputStream chromeManifestStream = MainApplication.getApplication().getAppContext().getAssets().open("appTheme-manifest.json");
            this.initWithTheme(_chromeParser.parseThemeFile(chromeManifestStream));
        } catch (IOException e) {
            DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION, "Could not read %s from disk, app will not be customized", "appTheme-manifest.json");
        }
    }

    void initWithTheme(ChromeThemeDescriptor theme) {
        _currentThemeDescriptor = theme;

        // Clearing the cached HUD values forces getHudVisibility to parse them again from the new
        // theme instead of returning values from the old one.
        _currentPhoneHudVisibility = null;
        _currentTabletHudVisibility = null;
    }

    /**
     * The theme's views entry "defaultStyles" maps each view type's string form to a style name,
     * which is then looked up in styles. Returns null when no theme, styles or views are loaded.
     */
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType view) {
        ChromeStyleDescriptor customStyle = null;
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.styles != null && _currentThemeDescriptor.views != null) {
            Map<String, ChromeStyleDescriptor> customStyles = _currentThemeDescriptor.styles;
            Map<String, String> defaultViewStyle = _currentThemeDescriptor.views.get("defaultStyles");
            String styleName = defaultViewStyle.get(view.toString());

            // Views without their own style name, and APP_STYLE itself, get the app style
            // directly.
            if (!Strings.isNullOrEmpty(styleName) && view != ChromeViewType.APP_STYLE) {
                customStyle = customStyles.get(styleName);
                // A style name that does not exist in styles also falls back to the app style,
                // without any merging.
                if (customStyle == null) {
                    customStyle = customStyles.get(defaultViewStyle.get(ChromeViewType.APP_STYLE.toString()));
                } else if (!customStyle.isResolved) {
                    if (view == ChromeViewType.SEARCH) {
                        String navBarStyleName = defaultViewStyle.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
                        ChromeStyleDescriptor navBarStyle = customStyles.get(navBarStyleName);
                        resolveStyle(navBarStyle, customStyle);
                    } else if (view == ChromeViewType.SIGN_IN) {
                        String settingsName = defaultViewStyle.get(ChromeViewType.SETTINGS.toString());
                        ChromeStyleDescriptor settingsStyle = customStyles.get(settingsName);
                        resolveStyle(settingsStyle, customStyle);
                    }

                    String appStyleName = defaultViewStyle.get(ChromeViewType.APP_STYLE.toString());
                    ChromeStyleDescriptor appStyle = customStyles.get(appStyleName);
                    // The app style is merged last for every view, as the final fallback for
                    // anything still unset.
                    resolveStyle(appStyle, customStyle);

                    // The merge writes into the descriptor held in the theme map, so the flag and
                    // the merged values are shared by every view type that names the same style.
                    customStyle.isResolved = true;
                }
            } else {
                customStyle = customStyles.get(defaultViewStyle.get(ChromeViewType.APP_STYLE.toString()));
            }
        }
        return customStyle;
    }

    /**
     * Applies the resolved style to each view through setCustomStyle, passing the injected
     * FontUtils; with no style the views keep their own look.
     */
    public void registerViews(ChromeViewType viewType, ChromeView... views) {
        ChromeStyleDescriptor _style;

        _style = getStyleDescriptorFor(viewType);
        if (_style == null)
            return;

        for (int i = 0; i < views.length; i++) {
            ChromeView chromeView = views[i];
            chromeView.setCustomStyle(_style, _fontUtils);
        }
    }

    /**
     * For plain views only background color and background opacity are applied, the opacity as the
     * whole view's alpha, so its children fade too.
     */
    public void registerGenericView(ChromeViewType viewType, View... views) {
        ChromeStyleDescriptor _style;

        _style = getStyleDescriptorFor(viewType);
        if (_style == null)
            return;

        for (int i = 0; i < views.length; i++) {
            View view = views[i];
            if (_style.backgroundColor != null) {
                view.setBackgroundColor(_style.backgroundColor);
            }
            if (_style.backgroundOpacity != null) {
                view.setAlpha(_style.backgroundOpacity);
            }
        }
    }

    /**
     * Loads resource id and tints it with the background color and opacity when isBackground,
     * otherwise with the primary ones. Returns null when there is no style, so callers must handle
     * null.
     */
    public Drawable getCustomDrawable(ChromeViewType viewType, int id, boolean isBackground) {
        Drawable drawable = null;
        ChromeStyleDescriptor _style;

        _style = getStyleDescriptorFor(viewType);
        if (_style != null) {
            drawable = ContextCompat.getDrawable(MainApplication.getAppContext(), id);
            if (isBackground) {
                if (_style.backgroundColor != null) {
                    // mutate() gives the drawable its own state, so the color filter does not tint
                    // other drawables loaded from the same resource.
                    drawable.mutate().setColorFilter(_style.backgroundColor, PorterDuff.Mode.SRC_IN);
                }
                if (_style.backgroundOpacity != null) {
                    // Opacity from 0 to 1 is scaled to the 0..255 alpha range, e.g. 0.5 becomes
                    // (int) 127.5 = 127.
                    drawable.setAlpha((int) (_style.backgroundOpacity.floatValue() * 255));
                }
            } else {
                if (_style.primaryColor != null) {
                    drawable.mutate().setColorFilter(_style.primaryColor, PorterDuff.Mode.SRC_IN);
                }
                if (_style.primaryOpacity != null) {
                    drawable.setAlpha((int) (_style.primaryOpacity.floatValue() * 255));
                }
            }
        }
        return drawable;
    }

    public FontUtils getFontUtils() {
        return _fontUtils;
    }

    /**
     * Returns DEFAULT when no theme or no hudVisibility map is loaded. Otherwise the device key,
     * "tablet" or "phone", is read, falling back to "base" when that value is missing or empty,
     * and the string is mapped through HudVisibility.parse.
     */
    public HudVisibility getHudVisibility() {
        HudVisibility result;
        if (_currentThemeDescriptor == null || _currentThemeDescriptor.hudVisiblity == null) {
            result = HudVisibility.DEFAULT;
        } else if (MainApplication.isTablet()) {
            if (_currentTabletHudVisibility == null) {
                String visibility = _currentThemeDescriptor.hudVisiblity.get("tablet");
                if (Strings.isNullOrEmpty(visibility)) {
                    visibility = _currentThemeDescriptor.hudVisiblity.get("base");
                }
                _currentTabletHudVisibility = HudVisibility.parse(visibility);
            }
            result = _currentTabletHudVisibility;
        } else {
            if (_currentTabletHudVisibility == null) {
                String visibility = _currentThemeDescriptor.hudVisiblity.get("phone");
                if (Strings.isNullOrEmpty(visibility)) {
                    visibility = _currentThemeDescriptor.hudVisiblity.get("base");
                }
                _currentPhoneHudVisibility = HudVisibility.parse(visibility);
            }
            result = _currentPhoneHudVisibility;
        }
        return result;
    }

    /**
     * Pinch zoom stays on unless the theme says "off". A plain string applies to every article
     * type; a map is keyed by the type's parseValue, e.g. {"pdf":"off"} disables only PDF. No
     * theme or a null articleType leaves it enabled.
     */
    public boolean shouldEnablePinchZoom(PinchZoomArticleType articleType) {
        boolean result = true;
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.pinchZoom != null && articleType != null) {
            if (_currentThemeDescriptor.pinchZoom instanceof String) {
                if (_currentThemeDescriptor.pinchZoom.equals("off")) {
                    result = false;
                }
            } else if (_currentThemeDescriptor.pinchZoom instanceof Map) {
                // The cast holds because parsePinchZoom only puts String values into this map.
                Map<String, String> pinchZoomHashMap = (Map<String, String>) _currentThemeDescriptor.pinchZoom;
                // Objects.equals copes with a missing key, since null never equals "off".
                if (Objects.equals(pinchZoomHashMap.get(articleType.parseValue), "off")) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * HUD visibility modes, each tied to its manifest string in parseValue, which toString also
     * returns.
     */
    public enum HudVisibility {
        ALWAYS_ON("always-on"),
        ALWAYS_OFF("always-off"),
        STATUS_BAR_ONLY("status-bar-only"),
        DEFAULT("default");

        public final String parseValue;

        HudVisibility(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Linear match on parseValue, e.g. "status-bar-only" gives STATUS_BAR_ONLY. A null or
         * unknown string is logged and mapped to DEFAULT rather than failing.
         */
        public static HudVisibility parse(String parseValue) {
            for (HudVisibility visibility : HudVisibility.values()) {
                if (visibility.parseValue.equals(parseValue)) {
                    return visibility;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", parseValue);
            return HudVisibility.DEFAULT;
        }

        @Override
        public String toString() {
            return parseValue;
        }
    }

    /**
     * Article types, keyed by the same strings that the manifest's pinchZoom map uses.
     */
    public enum  PinchZoomArticleType {
        RASTER("raster"),
        PDF("pdf"),
        HTML("html"),
        UNKNOWN ("unknown");

        public final String parseValue;

        PinchZoomArticleType(String parseValue) {
            this.parseValue = parseValue;
        }

        @Override
        public String toString() {
            return parseValue;
        }
    }

    /**
     * Copies each listed field of baseStyle into styleToResolve only where styleToResolve has
     * null, so values already set, including those taken from an earlier base, are kept. A null
     * base does nothing; styleToResolve must be non-null. fontOpacity, selectionOpacity and
     * barStyle are not among the copied fields, so they are never inherited.
     */
    static void resolveStyle(ChromeStyleDescriptor baseStyle, ChromeStyleDescriptor styleToResolve) {
        if (baseStyle == null)
            return;

        if (styleToResolve.backgroundColor == null)
            styleToResolve.backgroundColor = baseStyle.backgroundColor;

        if (styleToResolve.primaryColor == null)
            styleToResolve.primaryColor = baseStyle.primaryColor;

        if (styleToResolve.secondaryColor == null)
            styleToResolve.secondaryColor = baseStyle.secondaryColor;

        if (styleToResolve.fontColor == null)
            styleToResolve.fontColor = baseStyle.fontColor;

        if (styleToResolve.fontColorHighlighted == null)
            styleToResolve.fontColorHighlighted = baseStyle.fontColorHighlighted;

        if (styleToResolve.hyperlinkFontColor == null)
            styleToResolve.hyperlinkFontColor = baseStyle.hyperlinkFontColor;

        if (styleToResolve.fontFace == null)
            styleToResolve.fontFace = baseStyle.fontFace;

        if (styleToResolve.fontFaceHighlighted == null)
            styleToResolve.fontFaceHighlighted = baseStyle.fontFaceHighlighted;

        if (styleToResolve.hyperlinkFontFace == null)
            styleToResolve.hyperlinkFontFace = baseStyle.hyperlinkFontFace;

        if (styleToResolve.selectionColor == null)
            styleToResolve.selectionColor = baseStyle.selectionColor;

        if (styleToResolve.backgroundOpacity == null)
            styleToResolve.backgroundOpacity = baseStyle.backgroundOpacity;

        if (styleToResolve.fontOpacityHighlighted == null)
            styleToResolve.fontOpacityHighlighted = baseStyle.fontOpacityHighlighted;

        if (styleToResolve.hyperlinkFontOpacity == null)
            styleToResolve.hyperlinkFontOpacity = baseStyle.hyperlinkFontOpacity;

        if (styleToResolve.primaryOpacity == null)
            styleToResolve.primaryOpacity = baseStyle.primaryOpacity;

        if (styleToResolve.secondaryOpacity == null)
            styleToResolve.secondaryOpacity = baseStyle.secondaryOpacity;

        if (styleToResolve.fontSize == null)
            styleToResolve.fontSize = baseStyle.fontSize;
    }

    /**
     * True only when signInVisibility is exactly "hidden"; any other value, or no theme, keeps
     * sign-in shown.
     */
    public boolean shouldHideAuthenticationFromDrawer() {
        return (_currentThemeDescriptor != null && _currentThemeDescriptor.signInVisibility != null
                && _currentThemeDescriptor.signInVisibility.equals("hidden"));
    }

    /**
     * Same rule, applied to menuVisibility.
     */
    public boolean shouldHideDrawer() {
        return (_currentThemeDescriptor != null && _currentThemeDescriptor.menuVisibility != null
                && _currentThemeDescriptor.menuVisibility.equals("hidden"));
    }
}
