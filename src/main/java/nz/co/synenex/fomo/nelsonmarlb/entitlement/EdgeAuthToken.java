/*
 * Holds an edge authorization token with its timing and scope, a validity flag that can only be
 * cleared, and a lazily built header list carrying the token.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import java.util.ArrayList;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.utils.NameValuePair;

public class EdgeAuthToken
{
	public final String token;
	public final long   timestamp;
	public final long   duration;
	public final String scope;

	/**
	 * volatile so an invalidate on one thread is seen by isValid on other threads without locking.
	 */
	private volatile boolean _isValid = true;
	private List<NameValuePair> _headers = null;

	public EdgeAuthToken(final String token, final long timestamp, final long duration, final String scope)
	{
		this.token = token;
		this.timestamp = timestamp;
		this.duration = duration;
		this.scope = scope;
	}

	public boolean isValid()
	{
		return _isValid;
	}

	public void invalidate()
	{
		this._isValid = false;
	}

	public synchronized List<NameValuePair> getHeaders()
	{
		// Builds the `x-dps-edgeauth-token` header once and reuses it afterwards
		if (this._headers == null)
		{
			this._headers = new ArrayList<>();
			// A null token yields an empty list, so callers add no header.
			if (this.token != null)
				_headers.add(new NameValuePair("x-dps-edgeauth-token", this.token));
		}
		return this._headers;
	}
}
