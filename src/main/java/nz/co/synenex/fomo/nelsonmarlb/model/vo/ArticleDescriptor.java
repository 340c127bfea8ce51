/*
 * Holds the parsed description of an article as plain public fields on top of the dynamic content
 * and entity fields it inherits; it has no behaviour of its own, so callers fill and read the
 * fields directly.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ContentStackAsset;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

public class ArticleDescriptor extends DynamicContentDescriptor {
    public Boolean hideFromBrowsePage = null;
    public String accessState = null;
    public Boolean includeInHome = null;
    public Boolean isFitToScreen = null;
    public Integer pages = null;
    public List<Tile> tiles = null;
    public LayoutType layoutPolicy = null;
    public Boolean isSmoothscrolling = null;
    public Version formatVersion = null;
    public List<ContentStackAsset> assets = null;
    public List<Overlay> overlays = null;
    public Dimension dimensions = null;
    /**
     * This is the only field here with a non-null default, so an untouched article reads as false;
     * every other wrapper field starts null and can be told apart from an explicit false or zero.
     */
    public Boolean isParsed = false;
    public String articleText = null;
    public Orientation orientation = null;
    public Boolean isLegacyFolioFormat = null;
    public Boolean isMigrated = null;

    public Boolean isServedFromPhoneGap = null;
}
