/*
 * Lists entitlement descriptors; the list starts empty rather than null.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse
{
	public List<EntitlementDescriptor> entitlements = new ArrayList<>();

}
