package nz.co.synenex.fomo.nelsonmarlb.browseview;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;

/**
 * The LayoutAlgorithm is responsible for positioning cards in the x, y coordinate system
 * which is a simple double-indexed based two dimensional array
 */
public class LayoutAlgorithm {
	public static void apply(final CardMatrix matrix, final List<Card> cards, final List<Card> islands) {

		// This index is shared and mutated below, so each one-by-one card moves the search start
		// for the cards after it.
		final CardMatrix.MatrixIndex startPoint = matrix.getNextPagingIndex();

		// Add all island cards to the CardMatrix at their designated positions
		if (islands != null) {
			for (Card c : islands) {
				// Island cards bypass the search and are placed exactly; a missing location aborts
				// the whole apply.
				if (c.getLocation() == null) {
					throw new IllegalArgumentException("All island cards must have a preset location");
				}
				matrix.add(c.getLocation().row, c.getLocation().column, c);
			}
		}

		// Add all dynamic cards to the CardMatrix for displaying
		if (cards != null && cards.size() > 0) {

			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with element %s", cards.size(), matrix.getCount(), cards.get(0).getContentElement().getId());

			for (Card card : cards) {

				final CardTemplate cardTemplate = card.getTemplate();

				if (cardTemplate == null) {
					// Fail safe. Log error and continue with the next card in the collection.
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.", card.getContentElement().getName(), card.getCollectionElement().getCollection().getName());
					continue;
				}

				if (cardTemplate.isShell()) {
					// Shell templates are not laid out.
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + cardTemplate.getName());
					continue;
				}

				// A card width of -1 means the card takes up the entire matrix width.
				final int matrixSize = matrix.getWidth();
				// For example, with a matrix width of 4, a template width of -1 gives a card size
				// of 4.
				final int cardSize = (cardTemplate.getWidth() == -1) ? matrixSize : cardTemplate.getWidth();

				// If the card wont fit then don't layout.
				if (matrixSize < cardSize) {
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardSize, matrixSize);
					continue;
				}

				// Resume laying out cards from the last paging index.
				int row = startPoint.row;
				int column = startPoint.column;
				boolean cardInserted = false;
				// This loop only ends when canFit succeeds, so it relies on the matrix eventually
				// offering free space on some later row.
				while (!cardInserted) {
					// Scan the remaining columns of the row that still leave room for the card's width
					for (; column < matrix.getWidth() && matrix.getWidth() - column >= cardSize; column++) {
						// If we can fit the card in this column/row then do it!
						if (matrix.canFit(row, column, card)) {
							matrix.add(row, column, card);
							cardInserted = true;
							break;
						}
					}

					// This also runs after a successful insert, so row ends one past the row the
					// card was placed in.
					column = 0; // set to 0 because we want to check every column for the next line
					row++; // move to the next line
				}

				// Only one-by-one cards move the start point. Larger cards leave it in place so
				// smaller cards can still fill gaps before them.
				if (cardSize == 1 && cardTemplate.getHeight() == 1) {
					// update the projected startRow and startColumn to allow for more paging
					startPoint.row = row - 1;
					startPoint.column = column;
				}
			}

			// This is only signalled when at least one dynamic card was supplied; island-only
			// applies do not notify.
			matrix.notifyApplyDone();
		}
	}
}
