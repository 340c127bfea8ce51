package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * A sign-in provider named in the project info. serviceUrl is the direct entitlement endpoint that
 * takes a user name and password; webAuthenticationUrl is the URI template of a sign-in page.
 * Either may be null.
 */
public class Integrator
{
	public String id = null;
	/**
	 * Only serviceUrl allows password sign-in; either URL enables sign-in.
	 */
	public String serviceUrl = null;
	public String webAuthenticationUrl = null;
}
