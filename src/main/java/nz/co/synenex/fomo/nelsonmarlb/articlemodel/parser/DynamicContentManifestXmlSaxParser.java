/*
 * Parses a manifest XML stream into a DynamicContentManifestDescriptor, using a SAX parser with
 * namespace support requested and external entity resolution turned off.
 * parseManifestToInternalModel builds the parser, feeds the stream to a fresh ManifestHandler and
 * returns the descriptor that handler filled. Any configuration, SAX or I/O failure is wrapped in
 * ArticleReaderException, and the stream is closed whether parsing succeeds or not.
 * ManifestHandler is a small state machine: its begin and end callbacks move _state through the
 * manifest, index, overlays, resources and resource levels. The attribute readers for each level
 * all write into the one descriptor the handler owns.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;
import nz.co.synenex.fomo.nelsonmarlb.utils.BaseXmlParser;
import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser
{
	/**
	 * Each feature is set inside its own try, so a factory that rejects a feature keeps its
	 * default for it and still builds a parser; only a failure from newSAXParser itself reaches
	 * the caller.
	 */
	private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			factory.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
		}
		catch (SAXException e)
		{
		}
		// Do not resolve external entities
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		}
		catch (SAXException e)
		{
		}
		catch (ParserConfigurationException e)
		{
		}
		return factory.newSAXParser();
	}

	/**
	 * The stream is consumed and closed here, so callers must not reuse it. A manifest with no
	 * index, overlays or resources still returns a descriptor whose fields for those parts keep
	 * their defaults.
	 */
	static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream inManifestXml)
			throws ArticleReaderException
	{
		try
		{
			SAXParser parser = instantiateParser();

			ManifestHandler handler = new ManifestHandler();
			parser.parse(inManifestXml, handler);

			// Reached only when parse returns normally; a SAXException raised by the handler, such
			// as for an unsupported version, skips this and is wrapped below.
			return handler._manifestDescriptor;
		}
		catch (ParserConfigurationException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (SAXException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (IOException e)
		{
			throw new ArticleReaderException(e);
		}
		finally
		{
			// Runs on success and on every exception path, so the stream is closed exactly once by
			// this method.
			close(inManifestXml);
		}
	}

	/**
	 * Receives element callbacks through its BaseHandler overrides and tracks nesting depth in
	 * _state. Example: manifest, resources, resource moves WANT_MANIFEST_TAG to
	 * INSIDE_MANIFEST_TAG, INSIDE_RESOURCES_TAG and then INSIDE_RESOURCE_TAG. The three end tags
	 * step back through the same states to WANT_MANIFEST_TAG.
	 */
	private static final class ManifestHandler extends BaseHandler
	{
		private static enum State
		{
			WANT_MANIFEST_TAG, INSIDE_MANIFEST_TAG, INSIDE_INDEX_TAG, INSIDE_OVERLAYS_TAG, INSIDE_RESOURCES_TAG, INSIDE_RESOURCE_TAG
		}

		/**
		 * A version below the minimum parseable format version aborts the whole parse. A missing
		 * targetViewer falls back to the default target viewer version through safeParseVersion.
		 * An unparseable dateModified is only logged as a warning and leaves the field unset.
		 */
		private static void parseManifestAttributes(Attributes attributes,
				DynamicContentManifestDescriptor descriptor) throws SAXException
		{
			descriptor.formatVersion = Version.fromString(attributes.getValue("version")); //$NON-NLS-1$
			if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
			{
				throw new SAXException("Manifest version is no longer supported."); //$NON-NLS-1$
			}

			descriptor.targetViewerVersion = safeParseVersion(
					attributes.getValue("targetViewer"), ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION); //$NON-NLS-1$

			String dateModified = attributes.getValue("dateModified"); //$NON-NLS-1$
			if (dateModified != null)
			{
				try
				{
					descriptor.dateModified = BaseXmlParser.parseDateString(dateModified);
				}
				catch (ParseException e)
				{
					DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
				}
			}
		}

		private static void parseIndexAttributes(Attributes attributes, DynamicContentManifestDescriptor descriptor)
		{
			descriptor.indexType = attributes.getValue("type"); //$NON-NLS-1$
			descriptor.indexHRef = attributes.getValue("href"); //$NON-NLS-1$
		}

		private static void parseOverlaysAttributes(Attributes attributes,
				DynamicContentManifestDescriptor descriptor)
		{
			descriptor.overlaysHRef = attributes.getValue("href"); //$NON-NLS-1$
		}

		private DynamicContentManifestDescriptor _manifestDescriptor;

		private State _state;

		public ManifestHandler()
		{
			_state = State.WANT_MANIFEST_TAG;
			_manifestDescriptor = new DynamicContentManifestDescriptor();
		}

		private void parseResourceAttributes(Attributes attributes,
				DynamicContentManifestDescriptor manifestDescriptor) throws SAXException
		{
			String href = attributes.getValue("href"); //$NON-NLS-1$
			// A missing length becomes 0; a non-numeric one makes Integer.parseInt throw
			// NumberFormatException.
			Resource resource = new Resource(
					href,
					attributes.getValue("type"), //$NON-NLS-1$
					attributes.getValue("length") == null ? 0 : Integer.parseInt(attributes.getValue("length")), //$NON-NLS-1$ //$NON-NLS-2$
					attributes.getValue("md5")); //$NON-NLS-1$

			// Resources are keyed by their href attribute.
			manifestDescriptor.resources.put(href, resource);
		}

		@Override
		protected void onBeginElement(String name, Attributes attributes)
				throws SAXException
		{
			// Elements other than index, overlays and resources under manifest, and other than
			// resource under resources, go to skipTag so they do not change _state.
			switch (_state)
			{
				case WANT_MANIFEST_TAG:
				{
					// The document's first element must be manifest; any other root element stops
					// parsing.
					if (!name.equals("manifest")) //$NON-NLS-1$
						throw new SAXException("Expected either folio or overlays tag"); //$NON-NLS-1$
					parseManifestAttributes(attributes, _manifestDescriptor);
					_state = State.INSIDE_MANIFEST_TAG;
					break;
				}
				case INSIDE_MANIFEST_TAG:
				{
					if (name.equals("index")) //$NON-NLS-1$
					{
						_state = State.INSIDE_INDEX_TAG;
						parseIndexAttributes(attributes, _manifestDescriptor);
					}
					else if (name.equals("overlays")) //$NON-NLS-1$
					{
						_state = State.INSIDE_OVERLAYS_TAG;
						parseOverlaysAttributes(attributes, _manifestDescriptor);
					}
					else if (name.equals("resources")) //$NON-NLS-1$
					{
						_state = State.INSIDE_RESOURCES_TAG;
					}
					else
					{
						skipTag(name);
					}
					break;
				}
				case INSIDE_RESOURCES_TAG:
				{
					if (name.equals("resource")) //$NON-NLS-1$
					{
						_state = State.INSIDE_RESOURCE_TAG;
						parseResourceAttributes(attributes, _manifestDescriptor);
					}
					else
					{
						skipTag(name);
					}
					break;
				}
			}
		}

		@Override
		protected void onEndElement(String name, CharSequence text)
				throws SAXException
		{
			// Each end tag pops exactly one level back to the parent state, so begin and end
			// callbacks must stay paired.
			switch (_state)
			{
				case INSIDE_MANIFEST_TAG:
				{
					_state = State.WANT_MANIFEST_TAG;
					break;
				}
				case INSIDE_INDEX_TAG:
				{
					_state = State.INSIDE_MANIFEST_TAG;
					break;
				}
				case INSIDE_OVERLAYS_TAG:
				{
					_state = State.INSIDE_MANIFEST_TAG;
					break;
				}
				case INSIDE_RESOURCES_TAG:
				{
					_state = State.INSIDE_MANIFEST_TAG;
					break;
				}
				case INSIDE_RESOURCE_TAG:
				{
					_state = State.INSIDE_RESOURCES_TAG;
					break;
				}
			}
		}
	}

}
