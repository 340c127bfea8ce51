package nz.co.synenex.fomo.nelsonmarlb.purchasing;

/**
 * A store product. Only its kind is needed here: receipts are typed by it.
 */
public class Product {

    /**
     * How a product is sold: bought once, or as a subscription.
     */
    public enum Type {
        SINGLE,
        SUBSCRIPTION
    }
}
