/*
 * Converts a card template's dimension strings into pixel positions and sizes for one browse page,
 * writing every result into the DistilledCardTemplate passed to distill. The layout works from the
 * outside in: the cell span, then the card's margins, card size, borders, padding and inner area,
 * then the image placed by the blueprint, then the metadata group in the space left, and finally
 * its text fields. Each step takes its percentage base from the box the step before produced. The
 * helpers px and border wrap UiUtils.dimensionalStringToPx with a fallback of 0.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.utils;

import android.util.DisplayMetrics;

import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.utils.UiUtils;

/**
 * Turns a card template (sizes as dimension strings, in cells) into pixel values for one browse
 * page. A card of w x h cells spans w cells and the w - 1 gutters between them (likewise for
 * rows); its margins lie inside that span and the card view itself is the rest. Borders are drawn
 * inside the card view; inside borders and padding sit the image and the metadata group, placed
 * by the blueprint. Every position is relative to the card view. Percentages are taken of the
 * box they belong to (the card's span for its margins, the card for its padding, and so on).
 */
public class CardTemplateDistiller {
	/**
	 * Converted to pixels with a fallback of 0, then passed as the fallback for a text field's
	 * fontSize.
	 */
	private static final String DEFAULT_FONT_SIZE = "12sp";

	/**
	 * Fills distilled, marks it initialized and dispatches its distillationComplete signal.
	 *
	 * @param margin the browse page's lateral margin in pixels; cards lie between the margins,
	 *               so it does not enter a card's size
	 */
	public static void distill(DistilledCardTemplate distilled, CardTemplate template, int cellWidth, int cellHeight,
			int margin, int gutter, int numColumns, DisplayMetrics displayMetrics) {
		// A template width of -1 makes the card span the full row of numColumns.
		int columns = template.getWidth() == -1 ? numColumns : template.getWidth();
		int rows = template.getHeight();
		// Cells plus the gutters between them: 2 columns of 100 px with a 10 px gutter give 2*100
		// + 1*10 = 210.
		int spanWidth = columns * cellWidth + (columns - 1) * gutter;
		int spanHeight = rows * cellHeight + (rows - 1) * gutter;

		distilled.blueprint = template.getBlueprint();
		distilled.backgroundColor = template.getBackgroundColor();

		// Horizontal margins take percentages of the span width, and vertical ones of the span
		// height.
		distilled.marginLeft = px(template.getMargin(CardTemplate.Layout.LEFT), spanWidth, displayMetrics);
		distilled.marginRight = px(template.getMargin(CardTemplate.Layout.RIGHT), spanWidth, displayMetrics);
		distilled.marginTop = px(template.getMargin(CardTemplate.Layout.TOP), spanHeight, displayMetrics);
		distilled.marginBottom = px(template.getMargin(CardTemplate.Layout.BOTTOM), spanHeight, displayMetrics);
		// The card view is what the span leaves after its margins, so margins shrink the card
		// rather than push it.
		distilled.width = spanWidth - distilled.marginLeft - distilled.marginRight;
		distilled.height = spanHeight - distilled.marginTop - distilled.marginBottom;

		// Border strokes use the card's own size, not the span, as their percentage base.
		distilled.borderLeft = border(template.getBorder(CardTemplate.Layout.LEFT), distilled.width, displayMetrics);
		distilled.borderRight = border(template.getBorder(CardTemplate.Layout.RIGHT), distilled.width, displayMetrics);
		distilled.borderTop = border(template.getBorder(CardTemplate.Layout.TOP), distilled.height, displayMetrics);
		distilled.borderBottom = border(template.getBorder(CardTemplate.Layout.BOTTOM), distilled.height, displayMetrics);

		distilled.paddingLeft = px(template.getPadding(CardTemplate.Layout.LEFT), distilled.width, displayMetrics);
		distilled.paddingRight = px(template.getPadding(CardTemplate.Layout.RIGHT), distilled.width, displayMetrics);
		distilled.paddingTop = px(template.getPadding(CardTemplate.Layout.TOP), distilled.height, displayMetrics);
		distilled.paddingBottom = px(template.getPadding(CardTemplate.Layout.BOTTOM), distilled.height, displayMetrics);

		// Offsets of the inner area from the card view's top-left corner, which the image and
		// group positions build on.
		int innerLeft = distilled.borderLeft.stroke + distilled.paddingLeft;
		int innerTop = distilled.borderTop.stroke + distilled.paddingTop;
		// Clamped at 0 so that heavy borders and padding cannot give a negative size; a 210 px
		// card with 2 px borders and 10 px padding on each side leaves 210 - 12 - 10 - 2 = 186.
		distilled.internalWidth = Math.max(0, distilled.width - innerLeft - distilled.paddingRight - distilled.borderRight.stroke);
		distilled.internalHeight = Math.max(0, distilled.height - innerTop - distilled.paddingBottom - distilled.borderBottom.stroke);

		// The metadata group gets the inner area the image leaves free.
		int groupLeft = innerLeft;
		int groupTop = innerTop;
		int groupWidth = distilled.internalWidth;
		int groupHeight = distilled.internalHeight;

		CardTemplateDescriptor.TemplateImage templateImage = template.getImage();
		DistilledCardTemplate.DistilledTemplateImage image = new DistilledCardTemplate.DistilledTemplateImage();
		// When the image is not visible, its object is still stored with only isVisible set, and
		// the group keeps the whole inner area.
		image.isVisible = templateImage != null && distilled.blueprint != null
				&& distilled.blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;
		if (image.isVisible) {
			// Image margins take percentages of the inner area.
			int imageMarginLeft = px(templateImage.margins.get(CardTemplate.Layout.LEFT), distilled.internalWidth, displayMetrics);
			int imageMarginRight = px(templateImage.margins.get(CardTemplate.Layout.RIGHT), distilled.internalWidth, displayMetrics);
			int imageMarginTop = px(templateImage.margins.get(CardTemplate.Layout.TOP), distilled.internalHeight, displayMetrics);
			int imageMarginBottom = px(templateImage.margins.get(CardTemplate.Layout.BOTTOM), distilled.internalHeight, displayMetrics);
			int maxWidth = Math.max(0, distilled.internalWidth - imageMarginLeft - imageMarginRight);
			int maxHeight = Math.max(0, distilled.internalHeight - imageMarginTop - imageMarginBottom);
			double aspectRatio = templateImage.aspectRatio;

			// Any blueprint value not listed falls to the default branch, where the image fills
			// the inner area.
			switch (distilled.blueprint) {
				case IMAGE_ON_TOP:
					image.width = maxWidth;
					// Height follows width over aspect ratio, capped at maxHeight: 186 px wide at
					// 1.5 gives round(124.0) = 124. A ratio of 0 or less takes half of maxHeight.
					image.height = Math.min(maxHeight, aspectRatio > 0 ? (int) Math.round(maxWidth / aspectRatio) : maxHeight / 2);
					image.left = innerLeft + imageMarginLeft;
					image.top = innerTop + imageMarginTop;
					// The group starts below the image and its bottom margin, and keeps the rest
					// down to the inner area's bottom edge.
					groupTop = image.top + image.height + imageMarginBottom;
					groupHeight = Math.max(0, innerTop + distilled.internalHeight - groupTop);
					break;
				case IMAGE_ON_LEFT:
					image.height = maxHeight;
					// Width follows height times aspect ratio, capped at maxWidth: 100 px high at
					// 1.5 gives 150. A ratio of 0 or less takes half of maxWidth.
					image.width = Math.min(maxWidth, aspectRatio > 0 ? (int) Math.round(maxHeight * aspectRatio) : maxWidth / 2);
					image.left = innerLeft + imageMarginLeft;
					image.top = innerTop + imageMarginTop;
					// The group starts right of the image and its right margin, and runs to the
					// inner area's right edge.
					groupLeft = image.left + image.width + imageMarginRight;
					groupWidth = Math.max(0, innerLeft + distilled.internalWidth - groupLeft);
					break;
				case IMAGE_ON_RIGHT:
					image.height = maxHeight;
					image.width = Math.min(maxWidth, aspectRatio > 0 ? (int) Math.round(maxHeight * aspectRatio) : maxWidth / 2);
					// Anchored to the inner area's right edge, less the image's right margin.
					image.left = innerLeft + distilled.internalWidth - imageMarginRight - image.width;
					image.top = innerTop + imageMarginTop;
					// The group keeps innerLeft and ends at the image's left margin: an image at
					// 150 with a 6 px margin and innerLeft 12 leaves 150 - 6 - 12 = 132.
					groupWidth = Math.max(0, image.left - imageMarginLeft - innerLeft);
					break;
				default:
					// FULL_IMAGE: the image fills the inner area and the metadata lies over it.
					image.width = maxWidth;
					image.height = maxHeight;
					image.left = innerLeft + imageMarginLeft;
					image.top = innerTop + imageMarginTop;
					break;
			}
			// Right and bottom are derived from the final left, top and size, so they agree for
			// every blueprint.
			image.right = image.left + image.width;
			image.bottom = image.top + image.height;
			image.backgroundColor = templateImage.backgroundColor;
			image.overlayColor = templateImage.overlayColor;
		}
		distilled.image = image;

		// This runs after the image switch, so the group receives the area the blueprint left
		// free.
		distilled.metadataGroup = distillMetadataGroup(template.getMetadataGroup(), groupLeft, groupTop, groupWidth, groupHeight, displayMetrics);

		// Set only after every field is filled, so listeners of distillationComplete see the
		// finished values.
		distilled.initialized = true;
		distilled.distillationComplete.dispatch(null);
	}

	/**
	 * Group margins take percentages of the area handed in, and the resulting left and top stay in
	 * card-view coordinates. Padding takes percentages of the group's size after margins. The
	 * three fields share the width inside the horizontal padding.
	 */
	private static DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(CardTemplateDescriptor.MetadataGroup metadataGroup,
			int left, int top, int width, int height, DisplayMetrics displayMetrics) {
		DistilledCardTemplate.DistilledMetadataGroup group = new DistilledCardTemplate.DistilledMetadataGroup();
		int marginLeft = px(metadataGroup.margins.get(CardTemplate.Layout.LEFT), width, displayMetrics);
		int marginRight = px(metadataGroup.margins.get(CardTemplate.Layout.RIGHT), width, displayMetrics);
		int marginTop = px(metadataGroup.margins.get(CardTemplate.Layout.TOP), height, displayMetrics);
		int marginBottom = px(metadataGroup.margins.get(CardTemplate.Layout.BOTTOM), height, displayMetrics);
		group.left = left + marginLeft;
		group.top = top + marginTop;
		group.width = Math.max(0, width - marginLeft - marginRight);
		group.height = Math.max(0, height - marginTop - marginBottom);
		group.right = group.left + group.width;
		group.bottom = group.top + group.height;

		group.paddingLeft = px(metadataGroup.padding.get(CardTemplate.Layout.LEFT), group.width, displayMetrics);
		group.paddingRight = px(metadataGroup.padding.get(CardTemplate.Layout.RIGHT), group.width, displayMetrics);
		group.paddingTop = px(metadataGroup.padding.get(CardTemplate.Layout.TOP), group.height, displayMetrics);
		group.paddingBottom = px(metadataGroup.padding.get(CardTemplate.Layout.BOTTOM), group.height, displayMetrics);
		group.align = metadataGroup.align;
		group.backgroundColor = metadataGroup.backgroundColor;

		// Clamped at 0 so that percentage padding wider than the group cannot give the fields a
		// negative width.
		int fieldAreaWidth = Math.max(0, group.width - group.paddingLeft - group.paddingRight);
		group.field1 = distillTextField(metadataGroup.field1, fieldAreaWidth, displayMetrics);
		group.field2 = distillTextField(metadataGroup.field2, fieldAreaWidth, displayMetrics);
		group.field3 = distillTextField(metadataGroup.field3, fieldAreaWidth, displayMetrics);
		return group;
	}

	/**
	 * Null for a field the template does not define. The font size is in sp, as TextView takes
	 * it; the letter spacing in ems; the added line height is the leading less the font size.
	 */
	private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField textField,
			int areaWidth, DisplayMetrics displayMetrics) {
		if (textField == null) {
			return null;
		}
		DistilledCardTemplate.DistilledTextField field = new DistilledCardTemplate.DistilledTextField();
		int fontSizePx = UiUtils.dimensionalStringToPx(textField.fontSize,
				UiUtils.dimensionalStringToPx(DEFAULT_FONT_SIZE, 0, displayMetrics), displayMetrics);
		// Pixels back to sp, rounded: 24 px at a scaledDensity of 2 gives 12.
		field.fontSize = Math.round(fontSizePx / displayMetrics.scaledDensity);
		field.fontColor = textField.fontColor;
		field.fontFace = textField.fontFace;
		field.backgroundColor = textField.backgroundColor;
		field.align = textField.align;

		// A missing or "auto" spacing adds none.
		if (textField.letterSpacing == null || "auto".equals(textField.letterSpacing)) {
			field.letterSpacing = 0f;
		} else if (UiUtils.DIMENSION_UNIT_PATTERN.matcher(textField.letterSpacing).matches()) {
			// A dimension is resolved against the font size and then divided by it to give ems;
			// "50%" of a 24 px font is 12 px, which gives 0.5. A zero font size is guarded so the
			// division never runs.
			field.letterSpacing = fontSizePx == 0 ? 0f
					: (float) UiUtils.dimensionalStringToPx(textField.letterSpacing, 0, fontSizePx, displayMetrics) / fontSizePx;
		} else {
			// A bare number is taken as ems already; text that does not parse makes
			// Float.parseFloat throw NumberFormatException.
			field.letterSpacing = Float.parseFloat(textField.letterSpacing);
		}

		// The leading falls back to the font size and takes percentages of it; "150%" on a 20 px
		// font gives 30 - 20 = 10 extra pixels.
		field.addedLineHeight = (textField.leading == null || "auto".equals(textField.leading)) ? 0
				: UiUtils.dimensionalStringToPx(textField.leading, fontSizePx, fontSizePx, displayMetrics) - fontSizePx;

		// All four margins, top and bottom included, take percentages of the area width.
		field.marginLeft = px(textField.margins.get(CardTemplate.Layout.LEFT), areaWidth, displayMetrics);
		field.marginRight = px(textField.margins.get(CardTemplate.Layout.RIGHT), areaWidth, displayMetrics);
		field.marginTop = px(textField.margins.get(CardTemplate.Layout.TOP), areaWidth, displayMetrics);
		field.marginBottom = px(textField.margins.get(CardTemplate.Layout.BOTTOM), areaWidth, displayMetrics);
		field.width = Math.max(0, areaWidth - field.marginLeft - field.marginRight);
		// Padding on every side takes percentages of the field width after margins.
		field.paddingLeft = px(textField.padding.get(CardTemplate.Layout.LEFT), field.width, displayMetrics);
		field.paddingRight = px(textField.padding.get(CardTemplate.Layout.RIGHT), field.width, displayMetrics);
		field.paddingTop = px(textField.padding.get(CardTemplate.Layout.TOP), field.width, displayMetrics);
		field.paddingBottom = px(textField.padding.get(CardTemplate.Layout.BOTTOM), field.width, displayMetrics);
		return field;
	}

	/**
	 * A null border yields an empty DistilledBorder whose stroke and colour keep their field
	 * defaults.
	 */
	private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, int size, DisplayMetrics displayMetrics) {
		DistilledCardTemplate.DistilledBorder distilled = new DistilledCardTemplate.DistilledBorder();
		if (border != null) {
			distilled.stroke = px(border.stroke, size, displayMetrics);
			distilled.color = border.color;
		}
		return distilled;
	}

	/**
	 * A dimension string in pixels; a percentage is taken of size, and a missing value is 0.
	 */
	private static int px(String dimension, int size, DisplayMetrics displayMetrics) {
		return UiUtils.dimensionalStringToPx(dimension, 0, size, displayMetrics);
	}
}
