/*
 * Renders one drawer row from a DrawerMenuItem and routes its clicks back to the
 * CollectionActivity. bindMenuItem sets the row text according to the item type and, for
 * collection elements, asks the shared Selector whether the row should be highlighted. select and
 * deselect track the highlight in _isSelected and repaint only when the holder was built around a
 * DrawerMenuItemView. Both constructors inject dependencies through the application graph after
 * storing their arguments.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.DrawerMenuItemView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

public class DrawerItemHolder
extends RecyclerView.ViewHolder {

	/**
	 * Rows built from a plain View get no highlight: _itemView stays null, so select and deselect
	 * only flip the flag.
	 */
	public DrawerItemHolder(View itemView, Selector<CollectionElement> selector,
	                        CollectionActivity activity) {
		super(itemView);
		_selector = selector;
		_activity = activity;
		_itemView = null;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public DrawerItemHolder(DrawerMenuItemView itemView, Selector<CollectionElement> selector,
	                        CollectionActivity activity) {
		super(itemView);
		_selector = selector;
		_activity = activity;
		_itemView = itemView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public void bindMenuItem(final DrawerMenuItem menuItem) {
		_menuItem = menuItem;
		// The runnable reads the _menuItem field when it runs, not the parameter, so if the holder
		// is rebound before a posted click runs, the newer item is reported.
		_navTo = new Runnable() {
			@Override
			public void run() {
				_activity.onDrawerItemSelected(_menuItem);
			}
		};
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting puts the selection callback on the view's message queue, so
				// onDrawerItemSelected runs after onClick returns rather than inside it.
				itemView.post(_navTo);
			}
		});
		switch (menuItem.type) {
			case COLLECTION_ELEMENT:
				CollectionElement element = (CollectionElement)menuItem.extra;
				// A null element leaves the previous text and highlight in place.
				if (element != null) {
					((TextView)itemView).setText(getContentElementText(element.getContentElement()));
					if (_selector.isSelected(element)) {
						select();
					} else {
						deselect();
					}
				}
				break;
			case SIGN_IN:
				AuthenticationModel authModel = (AuthenticationModel) menuItem.extra;
				if (authModel.isSignedIn()) {
					((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
				} else {
					((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
				}
				// Because _isSelected starts false, deselect repaints only when a recycled holder
				// was previously selected.
				deselect();
				break;
			case SETTINGS:
				((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
				deselect();
				break;
			case TEST_ACTIVITY:
				((TextView)itemView).setText("Test Activity");
				deselect();
				break;
			// No text is set for this type, so the row keeps whatever text the view already shows.
			case MY_PROJECTS:
				deselect();
				break;
			default:
				// This has to come after setOnClickListener above, which marks the view clickable.
				itemView.setClickable(false);// non-navigable items, such as branding image or divider line.
				break;
		}
	}

	/**
	 * Prefers a non-empty short title, then a non-empty title, then a type-specific fallback
	 * string. For example, a short title of "" and a title of "News" yields "News"; any other
	 * content type with neither title gives an empty string.
	 */
	private String getContentElementText(ContentElement content) {
		if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
			return content.getShortTitle();
		} else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
			return content.getTitle();
		} else if (content instanceof Article) {
			return itemView.getResources().getText(R.string.menu_article_fallback).toString();
		} else if (content instanceof Collection) {
			return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
		} else {
			return "";
		}
	}

	/**
	 * Repeated calls leave the view alone once _isSelected is true.
	 */
	public void select() {
		if (!_isSelected) {
			_isSelected = true;
			if (_itemView != null) {
				_itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(),
					R.color.menu_selected_item_background));
			}
		}
	}

	public void deselect() {
		if (_isSelected) {
			_isSelected = false;
			if (_itemView != null) {
				_itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(),
					R.color.menu_background));
			}
		}
	}

	private DrawerMenuItem _menuItem;
	private Runnable _navTo;
	private CollectionActivity _activity;
	private boolean _isSelected = false;
	private Selector<CollectionElement> _selector;
	private DrawerMenuItemView _itemView;
}
