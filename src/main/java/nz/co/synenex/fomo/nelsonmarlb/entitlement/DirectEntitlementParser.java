/*
 * Builds the XML credentials body for a sign-in request and reads the XML sign-in reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values before placing them in
 * fixed tags. parseSignInResponse walks the elements it meets: it takes the status and error codes
 * from the attributes of result, takes the token text from authToken, and skips any other element.
 * Pull-parser failures are rethrown as IOException, so callers handle a single checked exception
 * type.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}

	// =============================================================================================================
	// PUBLIC METHODS
	// =============================================================================================================

	public String createCredentialsPayload(String username, String password)
	{
		// Escaping keeps characters like & and < in a credential from breaking the XML. For
		// example, "a&b" is sent as "a&amp;b".
		Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
		// Null credentials are sent as empty elements instead of failing in the escaper.
		username = xmlEscaper.escape(username == null ? "" : username);
		password = xmlEscaper.escape(password == null ? "" : password);

		// A null Locale means no localization is applied to the %s substitutions.
		return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", username, password);
	}

	public DirectEntitlementResponse parseSignInResponse(InputStream in) throws IOException
	{
		DirectEntitlementResponse result = new DirectEntitlementResponse();
		// A null stream returns a response with default values (code -1, null token) instead of
		// throwing.
		if (in != null)
		{
			try
			{
				XmlPullParser parser = this.createParser(in);
				// Each START_TAG met before the loop sees an END_TAG is dispatched by element
				// name.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						String tagName = parser.getName();
						if (tagName.equals("result"))
						{
							// Integer.parseInt throws NumberFormatException if the attribute is
							// missing or not numeric, and that exception is not wrapped in
							// IOException.
							result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							result.errorCode = parser.getAttributeValue(null, "errorCode");
						}
						else if (tagName.equals("authToken"))
							result.token = this.readXmlTextNoFail(parser);
						else
							skipTag(parser);
					}
				}
			}
			catch (XmlPullParserException e)
			{
				throw new IOException(e);
			}
		}
		return result;
	}
}
