package nz.co.synenex.fomo.nelsonmarlb.purchasing;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwnerDelegate;
import nz.co.synenex.fomo.nelsonmarlb.operation.PurchaseOperation;
import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * A marketplace's store. purchase runs a PurchaseOperation, which asks the store through
 * doPurchase and hands the receipt to the entitlement service. The service owns its purchase
 * operations, one state-changing purchase at a time.
 */
public abstract class PurchasingService implements OperationOwner {

    /**
     * The store's answer to a purchase.
     */
    public enum Response {
        OK,
        USER_CANCELLED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED
    }

    /**
     * The answer and, when the store granted the purchase, its receipt.
     */
    public static class PurchaseResponse {
        public final Response response;
        /**
         * Not final, unlike response, so the receipt can be set after the answer is built.
         */
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }
    }

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Tracks this service's operations. The OperationOwner methods below only forward to it.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Starts a purchase of the product in the background and returns its operation. While another
     * purchase runs, the operation is refused and returned unstarted.
     */
    public PurchaseOperation purchase(DpsActivity activity, String productId) {
        // This service is the operation's owner, which is what lets it allow one state-changing
        // purchase at a time.
        PurchaseOperation operation = _operationFactory.createPurchaseOperation(this, productId, activity);
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.PURCHASING, e, "Purchase of %s not started", productId);
        }
        return operation;
    }

    /**
     * Asks the store to buy the product; blocks until the store answers.
     */
    public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);

    /**
     * The receipts of the purchases the store holds for this user.
     */
    public abstract List<Receipt> getReceipts();

    /**
     * Gives up purchases that wait on the activity, which is going away.
     */
    public abstract void cancelPurchases();

    /**
     * Takes an activity result that may belong to a store purchase flow.
     */
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
