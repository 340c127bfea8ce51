package nz.co.synenex.fomo.nelsonmarlb.preflightview;

/**
 * Runnable that switches the fragment to its project view. It holds the fragment until it runs.
 */
class PreflightProjectsFragment$4 implements Runnable {
    final PreflightProjectsFragment fragment;

    PreflightProjectsFragment$4(PreflightProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showProjectView();
    }
}
