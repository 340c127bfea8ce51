package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Resolves the font faces named by the chrome theme and card templates. A face is looked up in the
 * app's "fonts" assets first (with its own extension, or .ttf or .otf added), then as a system font
 * family. Results are cached by name.
 */
@Singleton
public class FontUtils {

    private static final String FONTS_ASSET_FOLDER = "fonts/";
    private static final String[] FONT_EXTENSIONS = {"", ".ttf", ".otf"};

    private final Context _context;
    private final Map<String, Typeface> _typefaces = new HashMap<String, Typeface>();

    @Inject
    public FontUtils(Context context) {
        _context = context;
    }

    /**
     * Null for a null name; an unknown name gives the default typeface.
     */
    public synchronized Typeface getFontFace(String fontFace) {
        if (fontFace == null) {
            return null;
        }

        Typeface typeface = _typefaces.get(fontFace);
        if (typeface == null) {
            typeface = loadFromAssets(fontFace);
            if (typeface == null) {
                typeface = Typeface.create(fontFace, Typeface.NORMAL);
            }
            // The system fallback is cached as well, so an unknown name is not searched for in the
            // assets again.
            _typefaces.put(fontFace, typeface);
        }
        return typeface;
    }

    private Typeface loadFromAssets(String fontFace) {
        // The bare name is tried first, so a name that already carries its extension is found
        // before ".ttf" and ".otf" are added. For example, "Serif-Bold" tries "fonts/Serif-Bold",
        // then "fonts/Serif-Bold.ttf", then "fonts/Serif-Bold.otf".
        for (String extension : FONT_EXTENSIONS) {
            final String path = FONTS_ASSET_FOLDER + fontFace + extension;
            try {
                // Opening the asset only checks that it exists. A missing file throws, and the
                // loop moves on to the next extension without calling createFromAsset.
                _context.getAssets().open(path).close();
            } catch (Exception e) {
                continue;
            }
            try {
                return Typeface.createFromAsset(_context.getAssets(), path);
            } catch (RuntimeException e) {
                DpsLog.w(DpsLogCategory.CHROME_CUSTOMIZATION, "Unable to load font %s", path);
            }
        }
        return null;
    }
}
