/*
 * Plain carrier of entitlement fields that the Entitlement constructor copies one by one, joining
 * sources into a single column.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import java.util.List;

public class EntitlementDescriptor
{
	public String       productId      = null;
	public List<String> sources        = null;
	public String       subscriberId   = null;
	public String       subscriberType = null;
	public long         duration       = 0;
	public long         timeStamp      = 0;
	public String       accessTicket   = null;
	public String       signature      = null;
	public String       signingKeyId   = null;
}
