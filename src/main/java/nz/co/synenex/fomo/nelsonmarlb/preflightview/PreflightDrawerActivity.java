/*
 * Shows the projects screen with a side drawer. onCreate builds three legal-link options from
 * string resources, each a label paired with a Uri, and hands them to PreflightDrawerAdapter. It
 * also wires the toolbar to an ActionBarDrawerToggle and puts a PreflightProjectsFragment in the
 * container. Each onStart reopens the collection remembered in preferences. It then sends a
 * signed-out user to the login screen, or enables proofing, which onStop disables again. The
 * constructor injects _preferencesService from the application graph, so the field is set before
 * any lifecycle callback reads it.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.proofing.ProofingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.PreferencesService;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

public class PreflightDrawerActivity extends DpsActivity {

    private DrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    private TextView _title;
    private RecyclerView _drawerList;

    private PreflightDrawerAdapter _drawerAdapter;
    /**
     * List order is drawer order; the adapter shows entry i at row i+1, after the profile row.
     */
    private List<Pair<String, Uri>> _drawerOptions;

    private Toolbar _toolbar;
    @Inject PreferencesService _preferencesService;

    public PreflightDrawerActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preflight_drawer);

        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        // initialise options
        _drawerOptions = new ArrayList<Pair<String, Uri>>();
        // Each label and its Uri come from paired string resources; the three adds give adapter
        // rows 1, 2 and 3.
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));

        // The list never changes length after onCreate, so the RecyclerView can skip re-measuring
        // itself when items change.
        _drawerList.setHasFixedSize(true);
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this list object itself, so it and the activity see the same three
        // entries.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        // initialise toolbar
        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's own title is hidden because the separate _title TextView shows the screen
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // Registering the toggle as the drawer listener keeps the toolbar's drawer icon in step as
        // the drawer slides open or shut.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerListener(_drawerToggle);

        // create new projects fragment
        FragmentManager manager = getSupportFragmentManager();
        PreflightProjectsFragment fragment = new PreflightProjectsFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace clears whatever is in the container before adding the new fragment, which can
        // then be found under the given tag.
        transaction.replace(R.id.preflight_fragment_container, fragment, "projects_fragment_tag");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reopen the previously opened project, if any
        if (_preferencesService.getString("PreflightPublication") != null) {
            // The login screen sets PreflightPublication to null on logout, so after a logout this
            // branch is skipped. The orientation value may be null if it was never stored.
            PreflightNavigator.goToCollectionActivity(this, _preferencesService.getString("PreflightPublication"), _preferencesService.getString("PreflightOrientation"));
        }

        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // Detaches the adapter so no rows are bound while the login screen is shown, including
            // the profile row that reads the signed-in user's details.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        } else {
            ProofingService.enableProofing(this);
        }

        // Rebinds every row, so the profile row shows whoever is signed in now, for example after
        // coming back from login.
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the enableProofing call in onStart, so proofing stays on only while the
        // activity is started.
        ProofingService.disableProofing(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after any saved state is restored, so the drawer icon matches whether the drawer
        // came back open or closed.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the activity's normal back handling runs only when the
        // drawer is already closed.
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
