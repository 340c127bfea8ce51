package nz.co.synenex.fomo.nelsonmarlb.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.DistilledCardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

/**
 * Base view for a single card. It tracks whether the card's download is done and draws the
 * distilled template's borders over its children.
 */
public abstract class CardView extends ViewGroup {

	protected Card _card;
	protected CollectionElement _parentCollectionElement = null;
	protected CollectionContext _collectionContext = null;
	protected DistilledCardTemplate _distilledTemplate = null;

	public interface CardViewListener {
		public void onDownloadDone();
	}

	protected Context _context;

	/**
	 * The listener field is volatile and the flag is atomic because setDownloadComplete may be
	 * called from a thread other than the one setting the listener.
	 */
	private volatile CardViewListener _cardViewListener = null;
	private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

	public CardView(Context context) {
		super(context);
		_context = context;
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	public void setParentCollectionElement(CollectionElement parentCollectionElement) {
		_parentCollectionElement = parentCollectionElement;
	}

	public void setCollectionContext(CollectionContext collectionContext) {
		_collectionContext = collectionContext;
	}

	public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

	/**
	 * Sets the card and resets the flag {@link #isDownloadDone} if the card changed.
	 * 
	 * @param card
	 *        The card. Can be null.
	 */

	public void setCard(Card card) {
		// The comparison is by reference. Setting the same card again keeps the download state.
		if (card != _card) {
			setDownloadComplete(false);
		}
		_card = card;
	}

	public Card getCard() {
		return _card;
	}

	/**
	 * Sets the listener that is told when the download is done.
	 * 
	 * @param listener
	 *        The listener.
	 */

	public void setCardViewListener(CardViewListener listener) {
		_cardViewListener = listener;
	}

	/**
	 * Sets whether the download associated with this view is complete.
	 * <p>
	 * When the download done state for this view changes to {@code true}, the {@link CardViewListener} is notified.
	 * <p>
	 * The initial state for this flag is {@code false}.
	 * 
	 * @param isComplete
	 *        Whether the download is complete.
	 */

	protected void setDownloadComplete(boolean isComplete) {
		// The flag only moves from the opposite state, so repeated calls with the same value do
		// nothing. The listener fires once per false-to-true transition.
		if (_isDownloadDone.compareAndSet(!isComplete, isComplete)) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", hashCode(), isComplete);
			if (_cardViewListener != null && isComplete) {
				_cardViewListener.onDownloadDone();
			}
		}
	}

	/**
	 * Checks whether the download associated with this view is complete.
	 * 
	 * @return {@code true} if the download is complete. {@code false} otherwise.
	 */

	public boolean isDownloadDone() {
		return _isDownloadDone.get();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A distilled template must be set before the first draw, or this line throws. An empty
		// template skips drawing borders.
		if (_distilledTemplate.initialized) {
			int width = this.getMeasuredWidth();
			int height = this.getMeasuredHeight();
			Paint p = new Paint();
			p.setColor(_distilledTemplate.borderRight.color);
			// Borders are drawn inside the view bounds, each as a strip of its stroke width. Top
			// and bottom are drawn last, so they cover the corners.
			canvas.drawRect(width-_distilledTemplate.borderRight.stroke,0,width,height,p);
			p.setColor(_distilledTemplate.borderLeft.color);
			canvas.drawRect(0,0,_distilledTemplate.borderLeft.stroke,height,p);
			p.setColor(_distilledTemplate.borderBottom.color);
			canvas.drawRect(0,height-_distilledTemplate.borderBottom.stroke,width,height,p);
			p.setColor(_distilledTemplate.borderTop.color);
			canvas.drawRect(0,0,width,_distilledTemplate.borderTop.stroke,p);
		}
	}
}
