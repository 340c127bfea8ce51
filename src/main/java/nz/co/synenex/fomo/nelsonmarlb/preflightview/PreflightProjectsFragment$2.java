package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh listener; each swipe asks the model to reload the accounts.
 */
class PreflightProjectsFragment$2 implements SwipeRefreshLayout.OnRefreshListener {
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragment$2(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment._preflightModel.refreshAccounts();
    }
}
