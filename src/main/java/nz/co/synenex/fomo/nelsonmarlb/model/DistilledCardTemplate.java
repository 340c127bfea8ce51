/*
 * Plain data holders with public fields and no logic of their own: a card's margins, padding,
 * sizes and background, one border object per side, a metadata group of three text fields, and an
 * image box. The only behaviour is in the constructor, which gives each instance its own
 * distillationComplete signal from a statically injected factory. That factory must be injected
 * before any instance is built, or construction fails.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class DistilledCardTemplate {

    /**
     * Groups up to three text fields with one alignment, a size, edge offsets and inner padding,
     * so they can be placed as a single block.
     */
    public static class DistilledMetadataGroup {

        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;

        public CardTemplate.GroupAlignment align;

        public int width;
        public int height;

        public int top;
        public int left;
        public int right;
        public int bottom;

        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;

        // Transparent by default.
        @SuppressWarnings("CanBeFinal")
        public int backgroundColor = 0;
    }

    /**
     * Font settings, width, extra line height, outer margins and inner padding for one text field.
     * Three of these are held by a metadata group.
     */
    public static class DistilledTextField {

        public int fontColor;
        public int fontSize;
        public String fontFace;
        public float letterSpacing;

        public int width;
        public int addedLineHeight;
        public int marginTop;
        public int marginLeft;
        public int marginRight;
        public int marginBottom;

        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;

        public CardTemplate.TextAlignment align;

        // Transparent by default.
        @SuppressWarnings("CanBeFinal")
        public int backgroundColor = 0;
    }

    /**
     * Describes one side only. The card keeps four separate instances, so each edge can have its
     * own stroke and color.
     */
    public static class DistilledBorder {
        public int stroke;
        public int color;
    }

    /**
     * Position and size of the card's image, plus an overlay color. isVisible lets the image be
     * turned off while its layout values are kept.
     */
    public static class DistilledTemplateImage {

        public int width;
        public int height;
        public int top;
        public int left;
        public int right;
        public int bottom;
        public int overlayColor;
        public boolean isVisible;

        // Transparent by default.
        @SuppressWarnings("CanBeFinal")
        public int backgroundColor = 0;
    }

    public CardTemplate.CardBlueprint blueprint;

    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;

    public int paddingTop;
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;

    public int height;
    public int width;
    public int internalHeight;
    public int internalWidth;

    public int backgroundColor;

    public DistilledBorder borderTop;
    public DistilledBorder borderRight;
    public DistilledBorder borderBottom;
    public DistilledBorder borderLeft;

    public DistilledMetadataGroup metadataGroup;
    public DistilledTemplateImage image;

    /**
     * Starts false, and nothing in this class sets it. Any code that fills in the fields is
     * responsible for changing it.
     */
    public boolean initialized = false;

    public SignalFactory.SignalImpl<Void> distillationComplete;

    /**
     * Static injection shared by all instances. It must be populated before the constructor runs,
     * because the constructor calls it without a null check.
     */
    @Inject static SignalFactory _signalFactory;

    public DistilledCardTemplate() {
        super();

        // Each instance gets its own signal rather than a shared one, so listeners subscribe per
        // template. If the factory was never injected, this line throws a NullPointerException.
        distillationComplete = _signalFactory.createSignal();
    }
}
