/*
 * Builds and shows the navigation drawer's rows from the current collection context and keeps the
 * selected row in step with that context's focus. Three signals feed it: sign-in changes and new
 * drawer elements mark the rows stale through onContentChanged, and focus changes only refresh the
 * selection. All of this work is posted to the UI thread. updateIfNeeded rebuilds the rows only
 * when _needsUpdate is set, then always recomputes the selection, which the adapter shares with
 * every row holder through _selector. Logo rows resolve their URL on a background executor before
 * Glide loads the image on the UI thread.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.auth.AuthenticationModel;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeDrawerDivider;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.chrome.DrawerMenuItemView;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionContext;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.controller.CollectionScrollPositionManager;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementHelper;
import nz.co.synenex.fomo.nelsonmarlb.model.ChunkElementsAddedData;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.Publication;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.PropertyChange;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * The rows of the navigation drawer: the publication's logo, the top-level collections, a
 * divider, sign in or out (when the publication has authentication and the chrome does not hide
 * it), settings and, in a debuggable build, the diagnostics screen. The top-level collection in
 * view is selected. The rows are rebuilt when the top-level collection grows or the sign-in state
 * changes, at the latest when the drawer opens.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * These are the adapter's view types; every row type other than the logo and the divider uses
     * the menu-item layout.
     */
    private static final int VIEW_TYPE_BRANDING_IMAGE = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_MENU_ITEM = 2;

    private final Context _context;
    private final ThreadUtils _threadUtils;
    private final AuthenticationModel _authModel;
    private final SettingsService _settingsService;
    private final BackgroundExecutor _executor;
    private final ChromeCustomization _chromeCustomization;
    private final Selector<CollectionElement> _selector;

    /**
     * These are the rows in display order; positions passed to the RecyclerView callbacks index
     * into this list.
     */
    private final List<DrawerMenuItem> _items = new ArrayList<DrawerMenuItem>();
    private CollectionContext _collectionContext = null;
    private ISignalingPagedChunk _drawerChunk = null;
    /**
     * The flag is set on whatever thread dispatches a signal and read on the UI thread; volatile
     * makes that write visible there.
     */
    private volatile boolean _needsUpdate = true;

    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory, AuthenticationModel authModel,
                         SettingsService settingsService, BackgroundExecutor executor, ChromeCustomization chromeCustomization,
                         EntitlementHelper entitlementHelper) {
        _context = context;
        _threadUtils = threadUtils;
        _authModel = authModel;
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        _selector = new Selector<CollectionElement>(signalFactory);

        // This handler stays registered for the adapter's whole life and is removed only in
        // onDestroy.
        _authModel.getChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Follows the given context: its drawer collection fills the rows and its focus selects one.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        // Passing the same context again does nothing, so no handler is added twice.
        if (_collectionContext == collectionContext) {
            return;
        }
        // The old context's handlers come off first, so its focus and element changes stop
        // reaching this adapter.
        detachFromContext();
        _collectionContext = collectionContext;
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_positionChangedHandler);
            // Only the leading chunk is watched, which matches buildItems, since that is the only
            // chunk read for rows.
            _drawerChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
            if (_drawerChunk != null) {
                _drawerChunk.getElementsAddedSignal().add(_elementsAddedHandler);
            }
        }
        // A new context always forces a rebuild, even if nothing else changed.
        _needsUpdate = true;
        updateIfNeeded();
    }

    private void detachFromContext() {
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_positionChangedHandler);
        }
        if (_drawerChunk != null) {
            _drawerChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _drawerChunk = null;
        }
    }

    /**
     * Rebuilds the rows if something they show changed, then updates the selection.
     */
    public void updateIfNeeded() {
        // The flag is cleared before building, so a change that arrives during the build sets it
        // again and the next call rebuilds once more.
        if (_needsUpdate) {
            _needsUpdate = false;
            buildItems();
            notifyDataSetChanged();
        }
        updateSelection();
    }

    private void buildItems() {
        // With no context the list stays empty and the drawer shows no rows.
        _items.clear();
        if (_collectionContext == null) {
            return;
        }
        Publication publication = _collectionContext.getPublication() != null ? _collectionContext.getPublication().getCurrent() : null;
        if (publication != null && publication.getLogoHref() != null) {
            _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication));
        }
        Collection drawerCollection = _collectionContext.getDrawerCollection();
        ISignalingPagedChunk chunk = drawerCollection.getLeadingChunk();
        if (chunk != null) {
            // The viewable elements are iterated from a copy, so elements added to the chunk while
            // the loop runs do not affect it.
            for (CollectionElement element : new ArrayList<CollectionElement>(chunk.getViewableElements())) {
                _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
            }
        }
        _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }
        _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
        // The diagnostics row appears only when the application info carries the debuggable flag.
        if ((MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            _items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        }
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerAdapter(%x) has %d items", hashCode(), _items.size());
    }

    /**
     * At the top level the element in focus is selected; below it, the top-level element whose
     * collection is shown.
     */
    private void updateSelection() {
        CollectionElement selection = null;
        if (_collectionContext != null) {
            // Below the top level, the selection is the drawer row whose content element is the
            // very collection shown, compared by identity. If several rows match, the last one
            // wins.
            if (_collectionContext.isTopLevelElement()) {
                selection = _collectionContext.getCollectionElementInFocus();
            } else {
                for (DrawerMenuItem item : _items) {
                    if (item.type == DrawerMenuItem.ItemType.COLLECTION_ELEMENT
                            && ((CollectionElement) item.extra).getContentElement() == _collectionContext.getCollection()) {
                        selection = (CollectionElement) item.extra;
                    }
                }
            }
        }
        CollectionElement oldSelection = _selector.getSelection();
        // Only the rows that changed are rebound. For example, moving the selection from row 2 to
        // row 5 notifies rows 2 and 5; an index of -1 (no previous selection, or an element not
        // among the rows) is skipped.
        if (oldSelection != selection) {
            _selector.setSelection(selection);
            int oldIndex = indexOf(oldSelection);
            int newIndex = indexOf(selection);
            if (oldIndex != -1) {
                notifyItemChanged(oldIndex);
            }
            if (newIndex != -1) {
                notifyItemChanged(newIndex);
            }
        }
    }

    /**
     * The search compares the row's extra by identity and returns -1 for null or for an element
     * that is not shown.
     */
    private int indexOf(CollectionElement element) {
        if (element != null) {
            for (int i = 0; i < _items.size(); i++) {
                if (_items.get(i).extra == element) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return indexOf(_selector.getSelection());
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        switch (_items.get(position).type) {
            case BRANDING_IMAGE:
                return VIEW_TYPE_BRANDING_IMAGE;
            case DIVIDER:
                return VIEW_TYPE_DIVIDER;
            default:
                return VIEW_TYPE_MENU_ITEM;
        }
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // This cast requires the adapter to have been built with a CollectionActivity as its
        // context.
        CollectionActivity activity = (CollectionActivity) _context;
        switch (viewType) {
            case VIEW_TYPE_BRANDING_IMAGE:
                return new DrawerItemHolder(inflater.inflate(R.layout.drawer_branding_image, parent, false), _selector, activity);
            case VIEW_TYPE_DIVIDER:
                ChromeDrawerDivider divider = (ChromeDrawerDivider) inflater.inflate(R.layout.drawer_divider, parent, false);
                // Divider and menu rows are registered with the chrome customization for the menu,
                // but the logo row is not.
                _chromeCustomization.registerViews(ChromeViewType.MENU, divider);
                return new DrawerItemHolder(divider, _selector, activity);
            default:
                DrawerMenuItemView itemView = (DrawerMenuItemView) inflater.inflate(R.layout.drawer_menu_item, parent, false);
                _chromeCustomization.registerViews(ChromeViewType.MENU, itemView);
                return new DrawerItemHolder(itemView, _selector, activity);
        }
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int position) {
        DrawerMenuItem item = _items.get(position);
        holder.bindMenuItem(item);
        // The logo is fetched again each time its row is bound.
        if (item.type == DrawerMenuItem.ItemType.BRANDING_IMAGE) {
            loadLogo((ImageView) holder.itemView, (Publication) item.extra);
        }
    }

    /**
     * The logo's URL is resolved in the background.
     */
    private void loadLogo(final ImageView imageView, final Publication publication) {
        // createDeliveryUrl may throw IOException and runs off the UI thread; only the Glide load
        // is posted back.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String url = _settingsService.createDeliveryUrl(publication.getSelfHref(), publication.getLogoHref());
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Glide refuses to start a load for a destroyed activity, so the load
                            // is skipped if the activity has gone by the time the URL arrives.
                            if (!(_context instanceof Activity) || !((Activity) _context).isDestroyed()) {
                                Glide.with(_context).load(url).fitCenter().into(imageView);
                            }
                        }
                    });
                } catch (IOException e) {
                    // On failure the logo row stays without an image; nothing retries until the
                    // row is bound again.
                    DpsLog.e(DpsLogCategory.DRAWER, e, "Failed to get the publication logo url");
                }
            }
        });
    }

    /**
     * Several changes before the posted runnable runs coalesce into one rebuild. The first run
     * clears the flag, and later runs only refresh the selection.
     */
    private void onContentChanged() {
        _needsUpdate = true;
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateIfNeeded();
            }
        });
    }

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            onContentChanged();
        }
    };

    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            onContentChanged();
        }
    };

    /**
     * A focus change never rebuilds the rows; it only moves the selection, on the UI thread.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSelection();
                }
            });
        }
    };

    /**
     * After this, handlers still queued on the UI thread find a null context, so a rebuild would
     * leave the drawer empty.
     */
    public void onDestroy() {
        detachFromContext();
        _authModel.getChangedSignal().remove(_authenticationChangedHandler);
        _collectionContext = null;
    }
}
