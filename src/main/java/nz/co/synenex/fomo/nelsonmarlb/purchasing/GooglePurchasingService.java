/*
 * Buys products and lists owned purchases through a BillingStore, turning its integer result codes
 * into Response values and its purchase data and signature into Receipt objects. doPurchase asks
 * the store and returns the mapped answer together with a receipt when one was granted.
 * getReceipts gathers a receipt for each readable purchase the store holds. Purchase data that
 * fails to parse is logged and yields null instead of an exception, and both callers check for
 * that null.
 */
package nz.co.synenex.fomo.nelsonmarlb.purchasing;

import android.content.Intent;

import com.android.vending.billing.BillingStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

/**
 * Purchases through the Google Play billing store.
 */
public class GooglePurchasingService extends PurchasingService {

    private final BillingStore _store = new BillingStore();

    /**
     * Built by ApplicationModule with new, so it injects itself.
     */
    public GooglePurchasingService() {
        // Fills the inherited _operationFactory and _executor fields that purchase depends on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public PurchaseResponse doPurchase(DpsActivity activity, String productId) {
        BillingStore.Answer answer = _store.purchase(activity.getPackageName(), productId);
        Response response = toResponse(answer.responseCode);
        DpsLog.d(DpsLogCategory.PURCHASING, "Store answered %s for %s", response, productId);

        Receipt receipt = null;
        // A receipt is built only for OK with purchase data present; for example,
        // ITEM_ALREADY_OWNED or USER_CANCELLED returns a null receipt.
        if (response == Response.OK && answer.purchase != null) {
            receipt = toReceipt(answer.purchase);
            // A granted purchase whose data can't be read can't be entitled.
            if (receipt == null) {
                response = Response.ERROR;
            }
        }
        return new PurchaseResponse(response, receipt);
    }

    @Override
    public List<Receipt> getReceipts() {
        List<Receipt> receipts = new ArrayList<>();
        // Uses the application context's package name, since this method gets no activity.
        for (BillingStore.Purchase purchase : _store.getPurchases(MainApplication.getAppContext().getPackageName())) {
            Receipt receipt = toReceipt(purchase);
            // Unreadable purchases are skipped, so the result may be shorter than the store's
            // list, or empty.
            if (receipt != null) {
                receipts.add(receipt);
            }
        }
        return receipts;
    }

    /**
     * The store answers each purchase within doPurchase, so no purchase waits on the activity.
     */
    @Override
    public void cancelPurchases() {
    }

    /**
     * The store answers each purchase within doPurchase, so no activity result belongs to it.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static Receipt toReceipt(BillingStore.Purchase purchase) {
        try {
            // The Receipt constructor parses the data; IOException or IllegalArgumentException
            // from it turns into a logged null.
            return new Receipt(purchase.purchaseData, purchase.signature);
        } catch (IOException | IllegalArgumentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data from the store");
            return null;
        }
    }

    private static Response toResponse(int responseCode) {
        // Codes not listed here, including unknown ones, fall through to ERROR.
        switch (responseCode) {
            case BillingStore.RESULT_OK:
                return Response.OK;
            case BillingStore.RESULT_USER_CANCELED:
                return Response.USER_CANCELLED;
            case BillingStore.RESULT_SERVICE_UNAVAILABLE:
                return Response.SERVICE_UNAVAILABLE;
            case BillingStore.RESULT_BILLING_UNAVAILABLE:
                return Response.BILLING_UNAVAILABLE;
            case BillingStore.RESULT_ITEM_UNAVAILABLE:
                return Response.ITEM_UNAVAILABLE;
            case BillingStore.RESULT_DEVELOPER_ERROR:
                return Response.DEVELOPER_ERROR;
            case BillingStore.RESULT_ITEM_ALREADY_OWNED:
                return Response.ITEM_ALREADY_OWNED;
            case BillingStore.RESULT_ITEM_NOT_OWNED:
                return Response.ITEM_NOT_OWNED;
            default:
                return Response.ERROR;
        }
    }
}
