/*
 * Stand-in for the Google Play in-app billing service, which can't be had here. It answers unpaid:
 * every purchase comes back RESULT_USER_CANCELED without a purchase, and no purchase is owned, so
 * restoring finds nothing. Only a test's own call to setAnswerForTest may set another answer.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingStore {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** A purchase as the store signs it: its JSON data and the signature over that data. */
    public static class Purchase {
        public final String purchaseData;
        public final String signature;

        public Purchase(String purchaseData, String signature) {
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /** The answer to a purchase: a RESULT_ code and, with RESULT_OK, the purchase. */
    public static class Answer {
        public final int responseCode;
        public final Purchase purchase;

        public Answer(int responseCode, Purchase purchase) {
            this.responseCode = responseCode;
            this.purchase = purchase;
        }
    }

    private static Integer _testResponseCode = null;
    private static Purchase _testPurchase = null;

    /**
     * For tests only: later purchases answer responseCode, and with purchase data that purchase is
     * held as owned (given with RESULT_OK, listed with RESULT_OK or RESULT_ITEM_ALREADY_OWNED).
     */
    public static synchronized void setAnswerForTest(int responseCode, String purchaseData, String signature) {
        _testResponseCode = responseCode;
        _testPurchase = purchaseData == null ? null : new Purchase(purchaseData, signature);
    }

    /** For tests only: back to answering unpaid. */
    public static synchronized void resetForTest() {
        _testResponseCode = null;
        _testPurchase = null;
    }

    public Answer purchase(String packageName, String productId) {
        synchronized (BillingStore.class) {
            // packageName and productId are ignored: every product gets the same answer and
            // purchase, whereas Play billing answers per product.
            if (_testResponseCode == null) {
                return new Answer(RESULT_USER_CANCELED, null);
            }
            return new Answer(_testResponseCode, _testResponseCode == RESULT_OK ? _testPurchase : null);
        }
    }

    public List<Purchase> getPurchases(String packageName) {
        synchronized (BillingStore.class) {
            List<Purchase> owned = new ArrayList<>();
            // Every package lists the same purchase here.
            if (_testPurchase != null && _testResponseCode != null &&
                    (_testResponseCode == RESULT_OK || _testResponseCode == RESULT_ITEM_ALREADY_OWNED)) {
                owned.add(_testPurchase);
            }
            return Collections.unmodifiableList(owned);
        }
    }
}
