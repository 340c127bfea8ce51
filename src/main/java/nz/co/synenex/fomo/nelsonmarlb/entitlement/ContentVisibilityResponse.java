/*
 * Carries content visibility results; duration defaults to -1 and the map stays null until
 * assigned.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse
{
	public long timestamp = 0;
	public long duration = -1;
	public String hash = null;
	public HashMap<String, Boolean> contentVisibilityMap = null;
}
