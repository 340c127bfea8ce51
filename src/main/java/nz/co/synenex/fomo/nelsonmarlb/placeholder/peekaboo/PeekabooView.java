/*
 * Debug tile that paints one collection entry from its PeekabooInfo. When bShowContent is set, it
 * draws a bitmap snapshot of the entry's view. Otherwise it fills a translucent colour chosen by
 * getColor and writes lines of white text 30 pixels apart; an article controller gets its article
 * details, and any other controller gets only its download state. setOperation subscribes the
 * progress handler to an operation's signal, so each update caches a percentage and queues a
 * redraw. onMeasure records the size that becomes the snapshot's destination rectangle.
 */
package nz.co.synenex.fomo.nelsonmarlb.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.ArticleViewController;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.HasOnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.gesture.OnGestureListener;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationProgress;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;

/**
 * View to show a peek into various Article objects in the collection.<br>
 * <br>
 * Uses different colors and texts to show <br>
 * some properties of interest for Peekaboo heuristic development.
 * 
 */
public class PeekabooView extends View implements HasOnGestureListener {

	//
	// Constants
	//
	public static final int DEFAULT = Color.argb(128, 0, 0, 0);   // translucent black
	public static final int GREEN = Color.argb(128, 0, 255, 0);   // DOWNLOADED
	public static final int BLUE = Color.argb(128, 0, 0, 255);    // ACTIVE
	public static final int RED = Color.argb(128, 255, 0, 0);     // FAILED
	public static final int YELLOW = Color.argb(128, 255, 255, 0);// PAUSED

	//
	// Private Fields
	//
	private Paint _whiteTextPaint;
	private int _width;
	private int _height;
	private PeekabooInfo _info;
	private String _header;
	private Rect _previewBitmapRect;
	private Operation<OperationProgress> _operation;
	private int _downloadProgress;
	private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			// The fraction done as a percentage, 0 without an operation or its progress.
			final OperationProgress progress = (operation == null) ? null : operation.getProgress();
			// Math.round on a double returns a long, hence the cast; a fraction of 0.456 is cached
			// as 46.
			_downloadProgress = (progress == null) ? 0 : (int) Math.round(progress.getProgressPercent() * 100.0);
			// postInvalidate works from any thread, so the redraw reaches the UI thread wherever
			// the signal is fired.
			postInvalidate();
		}
	};
	private Dimension _maxDimension;
	private boolean bShowContent;
	
	//
	// Constructor
	//
	protected PeekabooView(Context context) {
		super(context);
		_whiteTextPaint = new Paint();
		_whiteTextPaint.setColor(Color.WHITE);
		_header = "";
		_previewBitmapRect = new Rect();
	}
	
	//
	// Public Methods
	//
	public void setMaxSize(Dimension maxDimension) {
		this._maxDimension = maxDimension;
	}
	
	//
	// Protected Methods. (extend)
	//
	@Override
	protected void onDraw(Canvas canvas) {
		// Without info or a controller, only the DEFAULT fill and the header are drawn.
		if (_info != null && _info.viewController != null) {
			if (bShowContent) {
				 // The snapshot is rendered at _maxDimension size, so setMaxSize must have been
				 // called first. drawBitmap with a null source rectangle then scales the whole
				 // bitmap into the view's bounds.
				 Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
	             canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
			} else {
				int color = getColor(_info);
				String text;
				
				if (_info.viewController instanceof ArticleViewController) {
					ArticleViewController avController = (ArticleViewController) _info.viewController;
					// The content element is cast to Article on the assumption that an
					// ArticleViewController always holds one.
					Article article = (Article) avController.getCollectionElement().getContentElement();
					int index = avController.getCollectionElement().getIndex();
					boolean isLegacy = article.isLegacyFolioFormat();
					String id = article.getLocalStorageId();
					int numTiles = article.getTiles() != null ? article.getTiles().size() : 0;
					
					// apply color and draw header
					canvas.drawColor(color);
					canvas.drawText(_header, 10, 30, _whiteTextPaint);

					// isLegacyFolio
					text = "isLegacy: " + (isLegacy ? "1" : "0");
					canvas.drawText(text, 10, 60, _whiteTextPaint);

					// local storage id
					text = "storageID: " + ((id != null) ? id.substring(0, 8) : "N/A");
					// Only the first eight characters of the id are shown, which needs any
					// non-null id to be at least that long.
					canvas.drawText(text, 10, 90, _whiteTextPaint);

					// draw index
					text = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
					// The result reads, for example, "index: 3 / 12", with the total taken from
					// the info rather than from the controller.
					canvas.drawText(text, 10, 120, _whiteTextPaint);
					
					// draw number of tiles
					text = "numTiles: " + Integer.toString(numTiles);
					canvas.drawText(text, 10, 150, _whiteTextPaint);
					
					// show Lifecycle State
					text = "lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A");
					canvas.drawText(text, 10, 180, _whiteTextPaint);

					// Show Access State
					text = "accessState: " + article.getAccessState();
					canvas.drawText(text, 10, 210, _whiteTextPaint);

					// draw download progress
					int progress = (color == GREEN) ? 100 : _downloadProgress;
					// A green tile always shows 100; any other tile shows the value last cached by
					// the progress handler.
					text = "DL_Progress: " + Integer.toString(progress);
					canvas.drawText(text, 10, 240, _whiteTextPaint);
					
					// draw downloaded state
					if (_info.operation == null) {
						// With no operation, the state falls back to the downloaded flag.
						text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
					} else {
						text = "DL_State: " + _info.operation.getState().toString();
					}
					canvas.drawText(text, 10, 270, _whiteTextPaint);

					// draw downloaded duration
					if (color == GREEN) {
						// The boxed Long is unboxed for this test, and a duration of zero is shown
						// as N/A.
						if (_info.downloadDuration == 0) {
							text = "DL_Dur: N/A";
						} else {
							text = "DL_Dur: " + Long.toString(_info.downloadDuration);
						}
						canvas.drawText(text, 10, 300, _whiteTextPaint);
					}
				} else {
					// apply color and draw header
					canvas.drawColor(color);
					canvas.drawText(_header, 10, 30, _whiteTextPaint);

					// draw downloaded state
					if (_info.operation == null) {
						text = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
					} else {
						text = "DL_State: " + _info.operation.getState().toString();
					}
					// This branch has fewer lines, so the state and duration move up to y 60 and
					// 90.
					canvas.drawText(text, 10, 60, _whiteTextPaint);

					// draw downloaded duration
					if (color == GREEN) {
						if (_info.downloadDuration == 0) {
							text = "DL_Dur: N/A";
						} else {
							text = "DL_Dur: " + Long.toString(_info.downloadDuration);
						}
						canvas.drawText(text, 10, 90, _whiteTextPaint);
					}
				}
			}
		} else {
			canvas.drawColor(DEFAULT);
			canvas.drawText(_header, 10, 30, _whiteTextPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With the exact specs from PeekabooController, the raw spec sizes stored below equal the
		// slot size, for example 198 by 200.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		_width = MeasureSpec.getSize(widthMeasureSpec);
		_height = MeasureSpec.getSize(heightMeasureSpec);
		// _previewBitmapRect is created in the constructor, so this call can rely on it being
		// set beforehand.
		_previewBitmapRect.set(0, 0, _width, _height);
	}

	private Bitmap loadBitmapFromView(View v, int width, int height) 
	{
		// The bitmap size comes from _maxDimension, not from the width and height arguments.
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(b);
	    // draw renders the view at its current layout into the off-screen canvas.
	    v.draw(c);
		return b;
	}
	
	// implements HasOnGestureListener
	@Override
	public OnGestureListener getOnGestureListener() {
		return null;
	}
	
	//
	// Public Methods
	//
	public void setOperation(Operation<OperationProgress> operation) {
		// Passing the same operation again does nothing. Otherwise the handler leaves the old
		// operation's signal before joining the new one, so only one operation updates this view.
		if (_operation != operation) {
			if (_operation != null) {
				_operation.getProgressSignal().remove(_progressChangeHandler);
			}
			_operation = operation;
			if (_operation != null) {
				_operation.getProgressSignal().add(_progressChangeHandler);
			}
			// Dispatching at once brings the cached progress up to date with the new operation, or
			// resets it to 0 when the operation is null, without waiting for the next signal.
			_progressChangeHandler.onDispatch(_operation);
		}
	}

	//
	// Private Methods
	//
	private int getColor(PeekabooInfo info) {
		// A downloaded entry is always green. Otherwise the operation's state picks the colour, so
		// an entry that is not downloaded and has a PAUSED operation turns yellow; with no
		// operation, or a state not listed, it stays DEFAULT.
		int color = (info.downloaded) ? GREEN : DEFAULT;
		if (!info.downloaded && info.operation != null) {
			switch (info.operation.getState()) {
				case INITIALIZED:
				case ACTIVE:
					color = BLUE;
					break;
				case PAUSED:
					color = YELLOW;
					break;
				case FAILED:
				case CANCELLED:
					color = RED;
					break;
				case COMPLETED:
					color = GREEN;
					break;
			}
		}
		return color;
	}
}
