package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

/**
 * Helpers shared by the SAX parsers of this package.
 */
abstract class AbstractXmlSaxParser
{
	/**
	 * A namespace-aware parser that does not resolve external entities, so a document cannot pull
	 * in outside files or URLs.
	 */
	protected static SAXParser newSaxParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Not every parser supports these features. If the parser refuses them, it is used as it
		// is.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		}
		catch (SAXException e)
		{
		}
		return factory.newSAXParser();
	}

	/**
	 * Closes quietly; a null stream is ignored.
	 */
	protected static void close(InputStream in)
	{
		if (in != null)
		{
			try
			{
				// Close errors are swallowed so this can run in a finally block without masking
				// the real result.
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * A null or unparseable version string gives defaultVersion.
	 */
	protected static Version safeParseVersion(String s, Version defaultVersion)
	{
		if (s == null)
			return defaultVersion;
		// Any RuntimeException from Version.fromString falls back to the default instead of
		// failing the whole parse.
		try
		{
			return Version.fromString(s);
		}
		catch (RuntimeException e)
		{
			return defaultVersion;
		}
	}
}
