/*
 * Makes a store purchase for one product and maps each response other than OK or
 * ITEM_ALREADY_OWNED to an EntitlementException with a viewer error code. For an already-owned
 * item it looks up a matching receipt. The receipt goes to the entitlement service; on success
 * clearNonEntitlements runs and entitlements are refreshed for this product only. Errors the user
 * should see are posted as dialogs on the activity's UI thread before the exception is thrown.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import android.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementException;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService.Response;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.Receipt;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

/**
 * Tries to purchase a product. Will throw an EntitlementException if the product purchase is unsuccessful.
 */
public class PurchaseOperation extends Operation<Void> {
    /**
     * Both services are set by member injection after construction, so they are null until then.
     */
    @Inject
    EntitlementService _entitlementService;
    @Inject
    PurchasingService _purchasingService;
    private final String _productId;
    private final DpsActivity _activity;

    /**
     * Instantiates a new operation to purchase a product.
     * @param productId the productId to purchase
     */
    protected PurchaseOperation(String productId, DpsActivity activity) {
        super(true);
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable {
        // Only the purchasing service is checked here; _entitlementService is used without a
        // check.
        if (_purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        final PurchasingService.PurchaseResponse purchaseResponse =
                _purchasingService.doPurchase(_activity, _productId);

        if (purchaseResponse == null) {
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
        }

        if (purchaseResponse.response != Response.ITEM_ALREADY_OWNED &&
                purchaseResponse.response != Response.OK) {
            final ViewerExceptionCode errorCode;
            // Only BILLING_UNAVAILABLE also alerts the user; it and any response not listed share
            // STORE_ERROR.
            if (purchaseResponse.response == Response.ITEM_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
            } else if (purchaseResponse.response == Response.USER_CANCELLED) {
                errorCode = ViewerExceptionCode.PAYMENT_CANCELLED;
            } else if (purchaseResponse.response == Response.SERVICE_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            } else if (purchaseResponse.response == Response.BILLING_UNAVAILABLE) {
                errorCode = ViewerExceptionCode.STORE_ERROR;
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            } else {
                errorCode = ViewerExceptionCode.STORE_ERROR;
            }
            // The response name becomes the exception message, for example USER_CANCELLED with
            // PAYMENT_CANCELLED.
            throw new EntitlementException(errorCode, purchaseResponse.response.toString());
        }

        // The response was good, but we don't have a receipt
        if (purchaseResponse.response == Response.ITEM_ALREADY_OWNED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
            // For ITEM_ALREADY_OWNED the receipt list is always fetched, and the first receipt
            // whose productId equals this product replaces any receipt the response held; a null
            // list leaves the response unchanged.
            List<Receipt> receipts = _purchasingService.getReceipts();
            if (receipts != null) {
                receipt:for (Receipt receipt : receipts) {
                    if (_productId.equals(receipt.productId)) {
                        purchaseResponse.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                        break receipt;
                    }
                }
            }
            if (purchaseResponse.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, purchaseResponse.response.toString());
            }
        }

        try {
            _entitlementService.addReceipt(purchaseResponse.receipt);
        } catch (EntitlementException e) {
            // INVALID_PURCHASE and PROJECT_CONFIGURATION bring their own user-facing message;
            // other entitlement codes and IO failures get the generic invalid-purchase text, and
            // in each case the original exception is rethrown.
            switch (e.getErrorCode()) {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
            }
            throw e;
        } catch (IOException e) {
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            throw e;
        }

        // Reached only after addReceipt succeeds; the refresh gets a one-element list holding this
        // product id.
        _entitlementService.clearNonEntitlements();
        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription() {
        // For a product id X this gives "product#X".
        return "product#" + _productId;
    }

    /**
     * A null message shows nothing. The dialog is built inside runOnUiThread because Android views
     * must be created on the UI thread, and the call does not wait, so the caller's throw follows
     * straight away.
     */
    private void alert(final String message) {
        if (message != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }
            });
        }
    }

}
