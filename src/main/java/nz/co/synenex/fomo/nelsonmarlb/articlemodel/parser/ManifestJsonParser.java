/*
 * Reads a JSON manifest with a Jackson streaming parser and fills a ManifestJsonDescriptor with
 * the format version, the target viewer version and the resources listed under _links.resources.
 * It runs as one shared instance whose JsonFactory is field-injected. parse walks the tokens by
 * hand, and nextTokenOrFail turns an early end of input into an IOException.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

@Singleton
public class ManifestJsonParser
{
	@Inject
	JsonFactory _jsonFactory;

	@Inject
	public ManifestJsonParser()
	{
	}

	/**
	 * Assumes the root is an object, because the first nextToken consumes its start without
	 * checking. Unknown top-level fields are logged and skipped whole with skipChildren so nested
	 * values do not throw off the loop.
	 */
	public ManifestJsonDescriptor parse(InputStream in) throws IOException
	{
		ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();
		
		JsonParser jp = _jsonFactory.createParser(in);
		
		jp.nextToken();
		while (nextTokenOrFail(jp) != JsonToken.END_OBJECT)
		{
			// nextTokenOrFail left the parser on a FIELD_NAME, so getCurrentName gives the key;
			// the next call then moves onto its value.
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("version".equals(fieldName)) //$NON-NLS-1$
			{
				manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
			}
			else if ("targetViewer".equals(fieldName)) //$NON-NLS-1$
			{
				manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
			}
			else if ("dateModified".equals(fieldName)) //$NON-NLS-1$
			{
				// Not currently used.
			}
			else if ("_links".equals(fieldName)) //$NON-NLS-1$
			{
				while (nextTokenOrFail(jp) != JsonToken.END_OBJECT)
				{
					fieldName = jp.getCurrentName();
					if ("resources".equals(fieldName)) //$NON-NLS-1$
					{
						jp.nextToken(); // move to array begin that signals start of resources array
						// Each array element's START_OBJECT is consumed by this loop's
						// nextTokenOrFail, and the inner loop then reads fields until that
						// object's END_OBJECT.
						while (nextTokenOrFail(jp) != JsonToken.END_ARRAY)
						{
							// Fields absent from an entry stay at these values: href, type and md5
							// are null and length is 0.
							String href = null;
							String type = null;
							int length = 0;
							String md5 = null;

							while (nextTokenOrFail(jp) != JsonToken.END_OBJECT)
							{
								fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value
								if ("href".equals(fieldName)) //$NON-NLS-1$
								{
									href = jp.getText();
								}
								else if ("type".equals(fieldName)) //$NON-NLS-1$
								{
									type = jp.getText();
								}
								else if ("length".equals(fieldName)) //$NON-NLS-1$
								{
									length = jp.getIntValue();
								}
								else if ("md5".equals(fieldName)) //$NON-NLS-1$
								{
									md5 = jp.getText();
								}
								else
								{
									// skipChildren consumes an object or array value whole, so an
									// unknown nested field does not leave the parser inside it.
									jp.skipChildren();
								}
							}

							Resource resource = new Resource(href, type, length, md5);
							manifestJsonDescriptor.resources.put(href, resource);

							// Look for shared resources
							if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) //$NON-NLS-1$
							{
								manifestJsonDescriptor.sharedResources.add(resource);
							}
						}
					}
					else
					{
						jp.skipChildren();
					}
				}
			}
			else
			{
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName); //$NON-NLS-1$
				jp.skipChildren();
			}
		}

		return manifestJsonDescriptor;
	}

	/**
	 * Jackson returns null at end of input. Throwing here stops the loops that wait for END_OBJECT
	 * or END_ARRAY from running forever on a truncated document.
	 */
	private static JsonToken nextTokenOrFail(JsonParser jp) throws IOException
	{
		JsonToken token = jp.nextToken();
		if (token == null)
		{
			throw new IOException("Unexpected end of manifest input."); //$NON-NLS-1$
		}
		return token;
	}
}
