package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * One purchasable offer for a product. id is the product id handed to the store.
 */
public class Offer
{
	public String  id          = null;
	/**
	 * Display values for the store listing only; nothing here parses price into a number.
	 */
	public String  label       = null;
	public String  description = null;
	public String  price       = null;
	public String  type        = null;
	public boolean isFree      = false;
}
