/*
 * Hosts the navigation drawer as a LinearLayout holding a vertical RecyclerView, whose
 * DrawerAdapter is built from dependencies injected in the constructor. init must run after the
 * layout's children exist and before the other methods, since it finds the list and creates the
 * layout manager they use. Callers can also scroll the selected row into view, hold back layout
 * passes, and save or restore the list's scroll state through the layout manager.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class DrawerView extends LinearLayout {

	@SuppressWarnings("UnusedDeclaration")
	public DrawerView(Context context, AttributeSet attrs) {
			super(context, attrs);
			_context = context;
			// Injection happens here so the @Inject fields are filled before init hands them to
			// the DrawerAdapter.
			MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	public void init() {
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", hashCode());
		// findViewById returns the list only once the children have been added, so init cannot do
		// its work from the constructor.
		_list = (RecyclerView) findViewById(R.id.drawer_list);
		_layoutManager = new LinearLayoutManager(getContext());
		_layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		_list.setLayoutManager(_layoutManager);
		DrawerAdapter adapter = new DrawerAdapter(_context,
				_threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization,
				_entitlementHelper);
		_list.setAdapter(adapter);
	}

	public void setCollectionContext(CollectionContext cc) {
		if (getDrawerAdapter() != null) {
			getDrawerAdapter().setCollectionContext(cc);
		} else {
			// The context is discarded with a log entry and is not applied later.
			DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was" +
					" initialized.");
		}
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// While suppressed, child views are not repositioned, and the current layout stays until
		// suppression is turned off and another layout pass runs.
		if (!_suppressLayout) {
			super.onLayout(changed, l, t, r, b);
		}
	}

	public void scrollToSelectedItem() {
		if (getDrawerAdapter() != null) {
			int selectedIndex = getDrawerAdapter().getSelectedIndex();
			// The adapter reports -1 when nothing is selected, and then nothing scrolls.
			if (selectedIndex != -1) {
				DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", this.hashCode(), selectedIndex);
				// With rows 10 to 19 fully visible, half the span is 4: a selected index of 3
				// becomes max(3 - 4, 0) = 0, and an index of 25 becomes 29, capped at the last
				// item. This leaves about half a screen of rows beyond the selected one. A
				// selected row already inside the range causes no scroll.
				int firstIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
				int lastIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
				if (selectedIndex < firstIndex) {
					selectedIndex = Math.max(selectedIndex - (lastIndex - firstIndex) / 2, 0);
					_layoutManager.scrollToPosition(selectedIndex);
				} else if (selectedIndex > lastIndex) {
					selectedIndex = selectedIndex + ((lastIndex - firstIndex) / 2);
					selectedIndex = Math.min(selectedIndex, getDrawerAdapter().getItemCount() - 1);
					_layoutManager.scrollToPosition(selectedIndex);
				}
			}
		}
	}

	public DrawerAdapter getDrawerAdapter() {
		// Reads _list, which is assigned only in init.
		return (DrawerAdapter) _list.getAdapter();
	}

	public void setSuppressLayout(boolean suppressLayout) {
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", this.hashCode(), suppressLayout);
		_suppressLayout = suppressLayout;
	}

	public Parcelable getDrawerState() {
		// The Parcelable holds the layout manager's scroll state; setDrawerState restores it into
		// the same layout manager, so init must have run first.
		return _layoutManager.onSaveInstanceState();
	}

	public void setDrawerState(Parcelable drawerState) {
		DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x setDrawerState", this.hashCode());
		_layoutManager.onRestoreInstanceState(drawerState);
	}

	private boolean _suppressLayout = false;
	RecyclerView _list;
	LinearLayoutManager _layoutManager;
	@SuppressWarnings("UnusedDeclaration")
	private Context _context;

	@Inject SettingsService _settingsService;
	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject AuthenticationModel _authModel;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject EntitlementHelper _entitlementHelper;
}
