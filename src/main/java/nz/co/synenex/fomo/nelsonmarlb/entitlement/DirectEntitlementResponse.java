/*
 * Sign-in result; httpResponseCode stays -1 when no code was set.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

public class DirectEntitlementResponse
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
