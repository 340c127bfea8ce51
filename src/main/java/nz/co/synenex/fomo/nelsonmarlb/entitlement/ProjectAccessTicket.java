package nz.co.synenex.fomo.nelsonmarlb.entitlement;

/**
 * The signed project ticket sent with delivery requests when no entitlement covers them. Times are
 * in milliseconds.
 */
public class ProjectAccessTicket
{
	public final String ticket;
	public final String signature;
	public final String signingKeyId;
	public final long   timeStamp;
	public final long   duration;

	public ProjectAccessTicket(String ticket, String signature, String signingKeyId, long timeStamp, long duration)
	{
		this.ticket = ticket;
		this.signature = signature;
		this.signingKeyId = signingKeyId;
		this.timeStamp = timeStamp;
		this.duration = duration;
	}

	/**
	 * Same rule as Entitlement.isExpired: elapsed time since timeStamp beyond duration.
	 */
	public boolean isExpired()
	{
		// Strict comparison, so the ticket is still valid at exactly duration milliseconds after
		// timeStamp. With a duration of 0 it expires one millisecond after timeStamp.
		return (System.currentTimeMillis() - timeStamp > duration);
	}
}
