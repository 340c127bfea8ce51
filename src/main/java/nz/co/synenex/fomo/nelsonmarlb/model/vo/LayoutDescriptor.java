/*
 * Describes a collection layout: its type, cells per line and their aspect ratio, margin and
 * gutter strings, background options, and the islands and card templates it places.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
    public String layoutType = null;
    public Integer cellsPerLine = null;
    public Float cellAspectRatio = null;
    public String lateralMargin = null;
    public String topMargin = null;
    public String gutter = null;
    public Integer backgroundColor = null;
    public Boolean useBackgroundImage = null;
    public List<IslandDescriptor> islands = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
}
