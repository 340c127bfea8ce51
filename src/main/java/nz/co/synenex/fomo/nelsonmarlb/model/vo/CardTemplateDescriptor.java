/*
 * Describes a card template as nested value objects: the card's own size, colour and per-side
 * borders, margins and padding, an optional image block, and a metadata group of up to three text
 * fields. Each per-side map is keyed by CardTemplate.Layout, and a constructor seeds it with all
 * four sides, so a lookup by LEFT, RIGHT, TOP or BOTTOM finds a value without further setup. The
 * outer class does not implement Serializable itself. Border, TemplateImage, MetadataGroup and
 * TextField each do, and each writes its own stream format through private writeObject and
 * readObject hooks that begin with a version long.
 */
package nz.co.synenex.fomo.nelsonmarlb.model.vo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;

public class CardTemplateDescriptor extends EntityDescriptor {

    public Integer width = null;
    public Integer height = null;
    public Integer backgroundColor = 0xffffff;
    /**
     * Each side starts with its own default Border, so code can change borders.get(side) in place
     * without a null check.
     */
    public HashMap<CardTemplate.Layout, Border> borders = new HashMap<CardTemplate.Layout, Border>();
    /**
     * Side lengths are kept as strings that carry their unit, such as "0dip", and are not parsed
     * here.
     */
    public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
    public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
    public TemplateImage image = null;

    public MetadataGroup metadataGroup = new MetadataGroup();


    public CardTemplate.CardBlueprint blueprint;

    /**
     * The field initializers run before this body, so the maps already exist when the four sides
     * are put into each.
     */
    public CardTemplateDescriptor() {
        borders.put(CardTemplate.Layout.LEFT, new Border());
        borders.put(CardTemplate.Layout.RIGHT, new Border());
        borders.put(CardTemplate.Layout.TOP, new Border());
        borders.put(CardTemplate.Layout.BOTTOM, new Border());

        margins.put(CardTemplate.Layout.LEFT, "0dip");
        margins.put(CardTemplate.Layout.RIGHT, "0dip");
        margins.put(CardTemplate.Layout.TOP, "0dip");
        margins.put(CardTemplate.Layout.BOTTOM, "0dip");

        padding.put(CardTemplate.Layout.LEFT, "0dip");
        padding.put(CardTemplate.Layout.RIGHT, "0dip");
        padding.put(CardTemplate.Layout.TOP, "0dip");
        padding.put(CardTemplate.Layout.BOTTOM, "0dip");
    }


    /**
     * Holds the stroke width, as a unit string, and a colour int for one side of the card.
     */
    public static class Border implements Serializable {

        public String stroke = "0dip";
        public int color = 0xffffffff;

        private static final long serialVersionUID = 1L;

        /**
         * Writes the serialVersionUID as a leading long, then stroke and color. readObject must
         * consume the same values in the same order, or the stream is misread.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // stream format version
            out.writeLong(serialVersionUID);
            out.writeObject(stroke);
            out.writeInt(color);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Reads the leading version long and discards it without checking it. A stream written
            // with a different value still loads, as long as the field order matches.
            in.readLong();
            stroke = (String) in.readObject();
            color = in.readInt();
        }
    }


    /**
     * Holds the image block of a card: per-side margins, an aspect ratio, colours and an optional
     * source string.
     */
    public static class TemplateImage implements Serializable {

        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public double aspectRatio = 0d;
        public int backgroundColor = 0xffffff;
        public int overlayColor = 0xffffff;
        public String source = null;

        public TemplateImage() {
            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");
        }

        private static final long serialVersionUID = 1L;

        /**
         * The order here is the stream format: version long, margins map, aspectRatio,
         * overlayColor, source. readObject below mirrors it one for one.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // stream format version
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeDouble(aspectRatio);
            out.writeInt(overlayColor);
            out.writeObject(source);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.readLong();
            // The map comes back as a plain object and is cast unchecked, so keys or values of
            // other types are only caught when an entry is used.
            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            aspectRatio = in.readDouble();
            overlayColor = in.readInt();
            source = (String) in.readObject();
        }
    }

    /**
     * Groups up to three optional text fields with their own margins, padding, alignment and
     * background colour. Fields left null are written as null and read back as null.
     */
    public static class MetadataGroup implements Serializable {


        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
        public TextField field1 = null;
        public TextField field2 = null;
        public TextField field3 = null;
        public CardTemplate.GroupAlignment align = CardTemplate.GroupAlignment.TOP;
        public int backgroundColor = 0xffffff;

        public MetadataGroup() {

            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");

            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }

        private static final long serialVersionUID = 1L;

        /**
         * Writes the version long, both maps, the three fields, align and backgroundColor in that
         * order. Each non-null TextField is written through its own writeObject hook.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // stream format version
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(field1);
            out.writeObject(field2);
            out.writeObject(field3);
            out.writeObject(align);
            out.writeInt(backgroundColor);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.readLong();
            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
            field1 = (TextField) in.readObject();
            field2 = (TextField) in.readObject();
            field3 = (TextField) in.readObject();
            // The enum comes back through standard enum serialization, which resolves it by
            // constant name.
            align = (CardTemplate.GroupAlignment) in.readObject();
            backgroundColor = in.readInt();
        }
    }

    /**
     * Describes one text line on a card, with its own spacing, alignment, font settings and text.
     * fontSize, leading and letterSpacing stay as unit or keyword strings, such as "12dip" and
     * "auto".
     */
    public static class TextField implements Serializable {

        public HashMap<CardTemplate.Layout, String> margins = new HashMap<CardTemplate.Layout, String>();
        public HashMap<CardTemplate.Layout, String> padding = new HashMap<CardTemplate.Layout, String>();
        public CardTemplate.TextAlignment align = CardTemplate.TextAlignment.LEFT;
        public String fontFace = null;
        public String fontSize = "12dip";
        public int fontColor = 0xff000000;
        public int backgroundColor = 0xffffff;
        public String leading = "auto";
        public String letterSpacing = "auto";
        public String text = "";

        public TextField() {

            margins.put(CardTemplate.Layout.LEFT, "0dip");
            margins.put(CardTemplate.Layout.RIGHT, "0dip");
            margins.put(CardTemplate.Layout.TOP, "0dip");
            margins.put(CardTemplate.Layout.BOTTOM, "0dip");

            padding.put(CardTemplate.Layout.LEFT, "0dip");
            padding.put(CardTemplate.Layout.RIGHT, "0dip");
            padding.put(CardTemplate.Layout.TOP, "0dip");
            padding.put(CardTemplate.Layout.BOTTOM, "0dip");
        }

        private static final long serialVersionUID = 1L;

        /**
         * The stream order is version long, margins, padding, align, fontFace, fontSize,
         * fontColor, leading, letterSpacing, text. Any field that is added or moved must change
         * both this method and readObject in step.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // stream format version
            out.writeLong(serialVersionUID);
            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(align);
            out.writeObject(fontFace);
            out.writeObject(fontSize);
            out.writeInt(fontColor);
            out.writeObject(leading);
            out.writeObject(letterSpacing);
            out.writeObject(text);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Discards the version long, then restores the fields in the exact order writeObject
            // wrote them.
            in.readLong();
            margins = (HashMap<CardTemplate.Layout, String>) in.readObject();
            padding = (HashMap<CardTemplate.Layout, String>) in.readObject();
            align = (CardTemplate.TextAlignment) in.readObject();
            fontFace = (String) in.readObject();
            fontSize = (String) in.readObject();
            fontColor = in.readInt();
            leading = (String) in.readObject();
            letterSpacing = (String) in.readObject();
            text = (String) in.readObject();
        }
    }
}
