/*
 * Feeds the drawer's RecyclerView. Position 0 is the signed-in user's profile, the last position
 * is a legal footer, and each position between them is one option from the list, so the row count
 * is the list size plus two. getItemViewType returns a layout resource id. onCreateViewHolder
 * inflates that id directly and chooses the holder type from it, and onBindViewHolder switches on
 * the same value. An option row at position p shows list entry p-1 and handles that entry's Uri
 * when tapped.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.utils.UriUtils;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

    /**
     * The caller's list is stored, not copied, so it must not change length without a notify call.
     */
    private final List<Pair<String, Uri>> _dataset; // options to show
    private final Context _context;


    /**
     * Extends ViewHolder so the adapter's single holder type covers both the profile row and the
     * option rows.
     */
    public static class ProfileViewHolder extends ViewHolder {
        // each profile has a picture, name, and email
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View view) {
            super(view);

            _profilePic = (ImageView) view.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) view.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) view.findViewById(R.id.drawer_profile_email);
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is a drawer option label
        public final TextView _textView;

        public ViewHolder(View view) {
            super(view);

            _textView = (TextView) view.findViewById(R.id.option_text);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context) {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // With three options the count is 5: position 0 is the profile, 1 to 3 are options and 4
        // is legal. With an empty list the count is 2, giving only the profile and the legal row.
        // Position 0 is tested first.
        if (position == 0) {
            return R.layout.drawer_preflight_profile_item;
        }
        if (position == getItemCount() - 1) {
            return R.layout.drawer_preflight_legal_item;
        }
        return R.layout.drawer_preflight_menu_item;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PreflightDrawerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        // viewType is itself a layout id, so it is inflated as is; attachToRoot is false because
        // the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if (viewType == R.layout.drawer_preflight_profile_item) {
            LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.drawer_profile_layout);
            // Each holder wraps an inner layout found by id, not the inflated root, so itemView
            // and the click listeners belong to that inner layout.
            vh = new ProfileViewHolder(profileLayout);
        } else {
            RelativeLayout optionLayout = (RelativeLayout) view.findViewById(R.id.option_layout);
            vh = new ViewHolder(optionLayout);
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(PreflightDrawerAdapter.ViewHolder holder, final int position) {

        final int viewType = getItemViewType(position);

        if (viewType == R.layout.drawer_preflight_profile_item) {
            ProfileViewHolder finalHolder = (ProfileViewHolder) holder;

            // The profile is read from the shared auth manager on every bind, so
            // notifyDataSetChanged picks up a newly signed-in user.
            final AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();

            // Set the profile display name and email
            finalHolder._profileName.setText(profile.getDisplayName());
            finalHolder._profileEmail.setText(profile.getEmail());

            // Open profile details when item is pressed
            finalHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast needs the adapter's Context to be an Activity;
                    // PreflightDrawerActivity passes itself.
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();

        } else if (viewType == R.layout.drawer_preflight_legal_item) {
            // the legal item has nothing to bind
        } else if (viewType == R.layout.drawer_preflight_menu_item) {

            // Row p maps to list entry p-1: row 1 shows entry 0 and row 3 shows entry 2.
            holder._textView.setText(_dataset.get(position - 1).first); // -1 because the first is user profile

            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound; a later bind of the same holder
                    // replaces this listener with one for the new position.
                    UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    private void updateProfilePicture() {
        // TODO: Implement this
    }

    @Override
    public int getItemCount() {
        // Three options give 5 rows: one profile row, three option rows and one legal row.
        return _dataset.size() + 2; // +2 due to user profile and legal sections
    }
}
