/*
 * Supplies a RecyclerView with one row per offer for a content element, each row showing the
 * offer's label, optional description and price. The list starts as the offers the entitlement
 * service already has for the element and can be replaced through setOffers, which redraws every
 * row. Binding fills the three text views cached in the view holder and registers them for paywall
 * styling. It then passes the element, the offer, the gesture flag, the executor and the
 * purchasing service to the row view.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;

import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.Offer;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    /**
     * May be null; getItemCount and onBindViewHolder both treat null as an empty list.
     */
    private List<Offer>                  _offers                 = null;
    private final ContentElement         _element;
    private final boolean                _customGesturesEnabled;
    private final BackgroundExecutor     _executor;
    private PurchasingService            _purchasingService;
    private ChromeCustomization          _chromeCustomization;

    public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor, ChromeCustomization chromeCustomization, PurchasingService purchasingService) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
        // Offers already known for the element appear at once, before any later call to setOffers.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Redraws every row, since the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    /**
     * Caches the three text views, looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        public OffersViewHolder(View itemView) {
            super(itemView);
            titleView = (ChromeTextView) itemView.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) itemView.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) itemView.findViewById(R.id.offers_item_price);
        }
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView; the parent
        // only supplies layout parameters.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        // A null list or a position past its end blanks the row instead of leaving a recycled
        // row's old offer text on screen.
        if (_offers != null && position < _offers.size()) {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // Hides the description when it is null or empty, so an offer without one leaves no
            // blank gap between title and price.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            // Runs on every bind, including for reused holders, so recycled rows also get the
            // paywall style.
            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView, holder.descriptionView, holder.priceView);

            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled, _executor, _purchasingService);
        }
        else {
            // Clears recycled text so a row with no offer shows nothing from its earlier binding.
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);

            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }

    }

    @Override
    public int getItemCount() {
        return _offers == null ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one constant view type is returned for all positions.
        return 1;
    }
}
