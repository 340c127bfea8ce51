package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.support.v7.widget.GridLayoutManager;

/**
 * Span lookup for the projects grid. With columns = 3, a publication card takes 1 span so three
 * cards share a row, while headers and error rows take all 3.
 */
class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup {
    final PreflightProjectsFragment fragment;
    final int columns;

    PreflightProjectsFragment$3(PreflightProjectsFragment fragment, int columns) {
        super();
        this.fragment = fragment;
        this.columns = columns;
    }

    @Override
    public int getSpanSize(int position) {
        int span;
        // Publication cards take one column, everything else spans the full row
        switch (fragment._projectsAdapter.getItemViewType(position)) {
            case 1:
                span = 1;
                break;
            default:
                span = columns;
                break;
        }
        return span;
    }
}
