/*
 * Adds a subscription state string, null until set, to EntitlementResponse.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * The subscriptions response.
 */
public class SubscriptionsResponse extends EntitlementResponse
{
	public String subscriptionState = null;
}
