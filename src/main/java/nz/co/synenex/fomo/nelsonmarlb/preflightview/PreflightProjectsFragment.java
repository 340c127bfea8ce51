/*
 * Shows the preflight accounts as a RecyclerView grid fed by one flat list of mixed row objects.
 * In onStart the fragment subscribes to the model's refreshed signal and asks for a reload. Each
 * dispatch then posts a runnable that rebuilds _items from the model on the UI thread and tells
 * the adapter. The grid's span lookup asks the adapter for view types, so how wide a row is
 * follows from the kind of object placed in _items. The subscription runs from onStart to onStop.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.ThreadUtils;

/**
 * Grid of the signed-in user's projects: each account's header row followed by its project cards,
 * or an error row when there is no account or an account has no project. Pull to refresh reloads
 * the accounts from AMAS.
 */
public class PreflightProjectsFragment extends Fragment {

    /**
     * Project cards per row; header and error rows take the whole row.
     */
    private static final int COLUMNS = 3;

    /**
     * Filled by the constructor's inject call; moves signal dispatches onto the UI thread.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    PreflightModel _preflightModel;

    /**
     * Created in onCreateView and read by ProjectSpanSizeLookup for view types, which is why it is
     * not private; null before the view exists.
     */
    PreflightProjectsAdapter _projectsAdapter;

    /**
     * The adapter shows this list; showProjectView refills it.
     */
    private final List<Object> _items = new ArrayList<Object>();

    /**
     * Set in onCreateView; onStart and showProjectView use it without a null check, so they rely
     * on the view having been created first.
     */
    private SwipeRefreshLayout _swipeRefreshLayout;

    /**
     * The model dispatches on its background thread, so the list is rebuilt on the UI thread.
     */
    private final Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            // The dispatched list is not used; showProjectView reads the model's accounts again on
            // the UI thread.
            _threadUtils.runOnUiThread(new ShowProjectViewRunnable(PreflightProjectsFragment.this));
        }
    };

    /**
     * The drawer activity creates the fragment with new, so it injects itself.
     */
    public PreflightProjectsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_preflight_projects, container, false);

        _swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.projects_swipe_refresh);
        // A swipe only starts a reload; the spinner stops when showProjectView runs after the
        // refreshed signal.
        _swipeRefreshLayout.setOnRefreshListener(new RefreshAccountsListener(this));

        // _items is handed to the adapter once, here; the field is final and showProjectView only
        // changes the list in place.
        _projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMNS);
        // The lookup reaches _projectsAdapter through the fragment, so the adapter must be
        // assigned before the first layout pass, as it is above.
        layoutManager.setSpanSizeLookup(new ProjectSpanSizeLookup(this, COLUMNS));

        RecyclerView projectsList = (RecyclerView) view.findViewById(R.id.projects_list);
        projectsList.setLayoutManager(layoutManager);
        projectsList.setAdapter(_projectsAdapter);

        return view;
    }

    /**
     * Shows the stored accounts at once, if any, then asks AMAS for the current ones; the spinner
     * runs until they arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Subscribing before refreshAccounts means a reply that comes back quickly is not missed.
        _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);

        // Null means the model holds no accounts yet; the rows then stay as they are until the
        // signal fires.
        if (_preflightModel.getAccounts() != null) {
            showProjectView();
        }

        _swipeRefreshLayout.setRefreshing(true);
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the add in onStart, so refreshes finishing after the fragment stops no longer
        // reach its handler.
        _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    /**
     * Rebuilds the rows from the model's accounts, sorted by title, and stops the refresh spinner.
     */
    void showProjectView() {
        // Cleared and refilled rather than replaced, because this list object is the one the
        // adapter was given.
        _items.clear();

        List<MasterAccount> accounts = _preflightModel.getAccounts();
        // A missing list and an empty list both give a single NoAccountsError row.
        if (accounts == null || accounts.isEmpty()) {
            _items.add(new PreflightProjectsAdapter.NoAccountsError());
        } else {
            // Sorting a copy leaves the model's own list in its order; Collections.sort uses
            // MasterAccount's natural ordering.
            List<MasterAccount> sortedAccounts = new ArrayList<MasterAccount>(accounts);
            Collections.sort(sortedAccounts);

            // For account A with two publications and account B with none, the rows become A, A's
            // first publication, A's second publication, B, NoProjectsError.
            for (MasterAccount account : sortedAccounts) {
                _items.add(account);

                List<PreflightPublication> publications = account.getPublications();
                if (publications == null || publications.isEmpty()) {
                    _items.add(new PreflightProjectsAdapter.NoProjectsError());
                } else {
                    _items.addAll(publications);
                }
            }
        }

        // The whole data set is reported as changed because rows of any kind may have moved; the
        // spinner stops even when the result is an error row.
        _projectsAdapter.notifyDataSetChanged();
        _swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pull-to-refresh listener; each swipe asks the model to reload the accounts.
     */
    private static class RefreshAccountsListener implements SwipeRefreshLayout.OnRefreshListener {
        final PreflightProjectsFragment fragment;

        RefreshAccountsListener(PreflightProjectsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * SwipeRefreshLayout shows its own spinner when the user swipes; showProjectView is what
         * hides it again.
         */
        @Override
        public void onRefresh() {
            fragment._preflightModel.refreshAccounts();
        }
    }

    /**
     * Span lookup for the projects grid. With columns = 3, a publication card takes 1 span so three
     * cards share a row, while headers and error rows take all 3.
     */
    private static class ProjectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        final PreflightProjectsFragment fragment;
        final int columns;

        ProjectSpanSizeLookup(PreflightProjectsFragment fragment, int columns) {
            super();
            this.fragment = fragment;
            this.columns = columns;
        }

        /**
         * With columns 3, the rows header, card, card, card, card lay out as the header alone,
         * three cards on the next row, then one card on a row of its own.
         */
        @Override
        public int getSpanSize(int position) {
            int span;
            // Publication cards take one column, everything else spans the full row
            switch (fragment._projectsAdapter.getItemViewType(position)) {
                case 1:
                    span = 1;
                    break;
                // Any view type other than 1 that the adapter returns falls here and fills the
                // row.
                default:
                    span = columns;
                    break;
            }
            return span;
        }
    }

    /**
     * Runnable that switches the fragment to its project view. It holds the fragment until it runs.
     */
    private static class ShowProjectViewRunnable implements Runnable {
        final PreflightProjectsFragment fragment;

        ShowProjectViewRunnable(PreflightProjectsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Runs on the UI thread after the dispatch that posted it; showProjectView uses the
            // adapter and the swipe layout, so the fragment's view must still exist.
            fragment.showProjectView();
        }
    }
}
