/*
 * Feeds cards from a CardMatrix into a RecyclerView, with one extra trailing item that shows a
 * spinning wheel. getItemViewType packs each position's kind into an int, and onCreateViewHolder
 * unpacks it to build an image card, an HTML banner card or the spinner. onBindViewHolder then
 * gives any CardView its matrix card along with the collection element and context. The item count
 * is a snapshot of the matrix count that moves forward only on the UI thread when the matrix's
 * cards-added signal fires. setDistilledTemplates must be called before holders are created, and
 * destroyAdapter clears cards from the holders still weakly tracked.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import nz.co.synenex.fomo.nelsonmarlb.browseview.view.BrowseView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.CardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.HtmlCardView;
import nz.co.synenex.fomo.nelsonmarlb.browseview.view.ImageCardView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.CardMatrix;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicBanner;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.factories.ViewFactory;

/**
 * The CardAdapter connects the CardMatrix to the RecyclerView used in the view layer
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

	private final CardMatrix _cardMatrix;
	private final CollectionContext _collectionContext;
	private final CollectionElement _collectionElement;
	private final Collection _collection;

	/**
	 * Snapshot of the matrix count behind getItemCount; it changes only after the matching inserts
	 * have been notified on the UI thread.
	 */
	private int _count = 0;

	private final ThreadUtils _threadUtils;

	private SparseArray<DistilledCardTemplate> _distilledTemplates = null;

	private boolean _isDestroyed = false;
	/**
	 * Weak keys let holders the RecyclerView drops be collected without this set keeping them
	 * alive; destroyAdapter walks whatever remains.
	 */
	private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

	private final ViewFactory _viewFactory;

	public CardAdapter(final CardMatrix cardMatrix, final CollectionContext collectionContext, final CollectionElement collectionElement, final Collection collection, final ThreadUtils threadUtils, final ViewFactory viewFactory) {

		if (cardMatrix == null) {
			throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
		}

		this._cardMatrix = cardMatrix;
		this._collectionContext = collectionContext;
		this._collectionElement = collectionElement;
		this._collection = collection;
		this._threadUtils = threadUtils;
		this._viewFactory = viewFactory;

		// The count is taken before the handler is registered, so cards added later reach the
		// adapter only through the signal.
		this._count = this._cardMatrix.getCount();

		this._cardMatrix.getCardsAddedSignal().add(this._cardsInsertedHandler);
	}

	public void setDistilledTemplates(final SparseArray<DistilledCardTemplate> distilledTemplates) { _distilledTemplates = distilledTemplates; }

	/**
	 * Exposes the CardMatrix to elements that require access to the provided Cards
	 */
	public CardMatrix getCardMatrix() {
		return this._cardMatrix;
	}

	public void destroyAdapter() {

		this._isDestroyed = true;

		// iterate over all viewholders and clear resource intensive card views
		for (ViewHolder viewHolder : _viewHolders) {
			if (viewHolder != null) {
				// Setting the card to null lets each card view release its content; spinner
				// holders are not CardViews and are skipped.
				if (viewHolder.itemView instanceof CardView) { ((CardView) viewHolder.itemView).setCard(null); }
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

		// Being destroyed only logs here; a holder is still created and returned.
		if (_isDestroyed) { DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders."); }

		ViewHolder viewHolder = null;

		// It is a template.
		if (viewType >= 0) {
			// Non-negative types are template indices, so they key straight into the distilled
			// templates, which must already be set.
			final ImageCardView view = this._viewFactory.createImageCardView(parent);
			final DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
			if (distilledTemplate != null) {
				view.setDistilledTemplate(distilledTemplate);
			}
			else {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
			}
			viewHolder = new ViewHolder(view);
		}

		// The last viewType is the spinning wheel
		else if (viewType == -1) {
			final View view = this._viewFactory.createSpinningWheelCardView(parent);
			viewHolder = new ViewHolder(view);
		}

		// Dynamic banners
		else if (viewType <= -2) {
			// Banner types reverse the encoding from getItemViewType, so -5 gives template index
			// -(-5)-2 = 3. The cast requires the parent to be a BrowseView.
			final HtmlCardView view = this._viewFactory.createHtmlCardView((BrowseView) parent);
			final DistilledCardTemplate distilledTemplate = _distilledTemplates.get(-viewType - 2);
			if (distilledTemplate != null) {
				view.setDistilledTemplate(distilledTemplate);
			}
			else {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
			}
			viewHolder = new ViewHolder(view);
		}

		_viewHolders.add(viewHolder);

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

		if (_isDestroyed) { DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data."); }

		// The spinner sits one past the matrix count, so its position gets no card.
		if (position < this._cardMatrix.getCount()) {
			final Card c = this._cardMatrix.get(position);
			final View view = viewHolder.itemView;
			if (view instanceof CardView) {
				CardView cv = (CardView) view;
				cv.setParentCollectionElement(this._collectionElement);
				cv.setCollectionContext(this._collectionContext);
				cv.setCard(c);
			}
		}
	}

	@Override
	public int getItemCount() {
		return this._count + 1; // returning _count + 1 because we have one more view, which is the spinning wheel.
	}

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public Collection getCollection() { return _collection; }

	@Override
	public int getItemViewType(final int position) {
		int viewType = Integer.MIN_VALUE;

		if (this._cardMatrix != null) {
			// If we are at the end of the card matrix then we are asking for a SpinningWheel ViewHolder.
			if (position == this._cardMatrix.getCount()) {
				viewType = -1; // The viewType for the spinning wheel is -1
			}
			else {
				final ContentElement<?> contentElement = this._cardMatrix.get(position).getContentElement();

				// dynamic banners
				if (contentElement instanceof DynamicBanner) {
					// Banners map template index i to -i-2, keeping them below the spinner's -1,
					// so index 0 gives -2 and index 3 gives -5.
					viewType = -(this._cardMatrix.get(position).getTemplate().getIndex()) - 2;
				}
				// templates
				else {
					viewType = this._cardMatrix.get(position).getTemplate().getIndex();
				}
			}
		}

		return viewType;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(final View itemLayoutView) {
			super(itemLayoutView);
		}
	}

	/**
	 * Registered with the matrix in the constructor; all adapter changes it makes are posted to
	 * the UI thread through ThreadUtils.
	 */
	private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
		@Override
		public void onDispatch(final Integer data) {

			// Notify the inserted items on the UI thread and resync the count with the matrix
			CardAdapter.this._threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Announces each position from the old count up to the dispatched value
					// inclusive. With _count at 10 and data at 12, that notifies 10, 11 and 12.
					for (int i = CardAdapter.this._count; i <= data; i++) {
						CardAdapter.this.notifyItemInserted(i);
					}

					// The count is resynced from the matrix only after the notifications, so
					// getItemCount grows together with what was announced.
					CardAdapter.this._count = CardAdapter.this._cardMatrix.getCount();
				}
			});
		}
	};
}
