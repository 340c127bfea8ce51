/*
 * Drives the project picker list. A flat List<Object> mixes account headers, publications and two
 * error markers, and getItemViewType maps each element's class to a type from 0 to 3 that
 * onCreateViewHolder and onBindViewHolder both switch on. Tapping a publication makes it the
 * current publication, saves the orientation and publication id, sets the entitlement project id
 * and opens the collection screen. Publication rows subscribe to their publication's logo-changed
 * signal and load the logo with Glide, sending the edge-auth token as a request header. The list
 * reference is stored as passed, so callers must notify the adapter after changing it.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    EntitlementService _entitlementService;

    /**
     * Used for Glide requests, for navigation and for the destroyed check before a logo loads.
     */
    private Activity _context;

    /**
     * The class of each element, not its position, decides which row type it gets.
     */
    private List<Object> _items;

    public PreflightProjectsAdapter(Activity context, List<Object> items) {
        this._context = context;
        this._items = items;
        // Injected in the constructor, so the services are set before RecyclerView asks for any
        // bind.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The numbers come from getItemViewType; types 2 and 3 share the error layout and holder
        // and differ only in the text set at bind time.
        switch (viewType) {
            case 0: {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_header, parent, false);
                holder = new AccountViewHolder(item);
                break;
            }

            case 1: {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_card, parent, false);
                holder = new PublicationViewHolder(item);
                break;
            }

            case 2:
            case 3: {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_error, parent, false);
                holder = new ErrorViewHolder(item);
                break;
            }

            // getItemViewType returns only 0 to 3, so this branch is not reached through it.
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Object item = _items.get(position);

        // The cast in each case holds only while getItemViewType and the element's class agree for
        // this position.
        switch (getItemViewType(position)) {
            case 0: {
                AccountViewHolder accountHolder = (AccountViewHolder) holder;
                MasterAccount account = (MasterAccount) item;
                accountHolder.accountView.setText(account.getTitle());
                break;
            }

            case 1: {
                PublicationViewHolder publicationHolder = (PublicationViewHolder) holder;
                final PreflightPublication publication = (PreflightPublication) item;
                publicationHolder.nameView.setText(publication.getTitle());

                publicationHolder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Navigation comes last, so the current publication, saved preferences
                            // and entitlement project id are all set before the collection screen
                            // starts.
                            MainApplication.setPublication(publication.getEdsPublication());

                            // Persist selections for session to start up from
                            _preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                            // The orientation is stored as its toString text, the same form passed
                            // to the navigator below.
                            _preferencesService.setString("PreflightPublication", publication.getId());

                            _entitlementService.setProjectId(publication.getId());

                            PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                        }
                    }
                );

                // The click listener is replaced on every bind, so a recycled row always opens the
                // publication bound to it now.
                publicationHolder.setPublication(publication);
                // The holder subscribes to the logo signal before refreshLogo is called, so any
                // logo-changed dispatch that refreshLogo causes reaches this row.
                if (!publication.isRecent()) {
                    publication.refreshLogo();
                }
                break;
            }

            case 2: {
                ErrorViewHolder accountErrorHolder = (ErrorViewHolder) holder;
                accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            }

            case 3: {
                ErrorViewHolder projectErrorHolder = (ErrorViewHolder) holder;
                projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = _items.get(position);

        // Unknown items fall back to the account header type
        int viewType = 0;
        if (item instanceof MasterAccount) {
            viewType = 0;
        } else if (item instanceof PreflightPublication) {
            viewType = 1;
        } else if (item instanceof NoAccountsError) {
            viewType = 2;
        } else if (item instanceof NoProjectsError) {
            viewType = 3;
        } else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
        }

        return viewType;
    }

    /**
     * Static because it needs nothing from the adapter; it only holds the account name view.
     */
    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView accountView;

        public AccountViewHolder(View view) {
            super(view);
            accountView = (TextView) view.findViewById(R.id.account_name);
        }
    }

    /**
     * Not static, because its handler and loadLogo use the adapter's _threadUtils and _context.
     */
    private class PublicationViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView logoView;

        /**
         * The publication bound to this row now; its identity is used to throw away logo callbacks
         * that arrive after a rebind.
         */
        private PreflightPublication _publication;

        public PublicationViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.project_name);
            logoView = (ImageView) view.findViewById(R.id.project_logo);
        }

        /**
         * Unsubscribes from the previous publication, so a recycled row no longer reacts to that
         * publication's logo changes, then shows the placeholder before any load starts.
         */
        private void setPublication(PreflightPublication publication) {

            if (_publication != null) {
                _publication.getLogoChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoChangedSignal().add(_logoChangedHandler);
            logoView.setImageResource(R.drawable.preflight_placeholder);

            if (_publication.getLogoUrl() != null) {
                loadLogo();
            } else {
                // With no logo URL, Glide.clear cancels any load still pending into this view, so
                // a recycled row cannot later show the previous publication's logo.
                Glide.clear(logoView);
            }
        }

        /**
         * Null data is ignored. The bound publication is captured when the signal fires and
         * compared on the UI thread. For example, if the row is bound to A, A fires, and the row
         * is rebound to B before the runnable runs, the captured A differs from B, so nothing
         * loads.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                if (data != null) {
                    final PreflightPublication publicationAtRequestTime = _publication;

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_publication != publicationAtRequestTime) {
                                return;
                            }

                            if (_publication.getLogoUrl() != null)
                            {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };

        /**
         * Skipped once the activity is destroyed, because Glide refuses to start a load for a
         * destroyed activity. The edge-auth token goes on the request as a header, and
         * DiskCacheStrategy.SOURCE caches the downloaded source data.
         */
        private void loadLogo() {
            if (!_context.isDestroyed()){
                GlideUrl glideUrl = new GlideUrl(
                        _publication.getLogoUrl(),
                        new LazyHeaders.Builder()
                                .addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken())
                                .build());

                Glide.with(_context)
                        .load(glideUrl)
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(logoView);
            }
        }
    }

    /**
     * An empty marker class; an instance in the list becomes a type 2 row showing the no-accounts
     * message.
     */
    static class NoAccountsError {

    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public ErrorViewHolder(View view) {
            super(view);
            descriptionView = (TextView) view.findViewById(R.id.error_description);
            // LinkMovementMethod makes any links in the error text clickable.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * An empty marker class; an instance in the list becomes a type 3 row showing the no-projects
     * message.
     */
    static class NoProjectsError {

    }
}
