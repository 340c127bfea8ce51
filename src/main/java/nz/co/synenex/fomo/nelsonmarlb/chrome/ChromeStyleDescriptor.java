package nz.co.synenex.fomo.nelsonmarlb.chrome;

/**
 * One named style of the theme manifest. Every field is null when the manifest leaves it out;
 * colours are opaque ARGB ints and opacities run from 0 to 1.
 */
public class ChromeStyleDescriptor {

    public Integer backgroundColor;
    /**
     * Replaces the alpha of backgroundColor where both are set, as ChromeToast does.
     */
    public Float backgroundOpacity;

    public Integer primaryColor;
    public Float primaryOpacity;

    public Integer secondaryColor;
    public Float secondaryOpacity;

    public String fontFace;
    public Integer fontColor;
    public Float fontOpacity;
    /**
     * Given to TextView.setTextSize, so it is in sp.
     */
    public Integer fontSize;

    public String fontFaceHighlighted;
    public Integer fontColorHighlighted;
    public Float fontOpacityHighlighted;

    public Integer selectionColor;
    public Float selectionOpacity;

    public Integer barStyle;

    public Integer hyperlinkFontColor;
    public String hyperlinkFontFace;
    public Float hyperlinkFontOpacity;

    /**
     * Set once ChromeCustomization has filled the null fields in from the parent styles.
     */
    public boolean isResolved = false;
}
