package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * Base of the parsed entitlement service responses. Any response may carry the auth token the
 * service holds for this device (for example after a web sign-in); it stays null when none was
 * sent.
 */
public class EntitlementResponse
{
	/**
	 * Null when the response carried no token; the current token is then kept.
	 */
	public String authToken = null;
}
