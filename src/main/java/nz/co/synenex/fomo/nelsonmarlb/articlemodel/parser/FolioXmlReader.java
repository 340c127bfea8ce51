package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

/**
 * Reads an article in the legacy format: a single Folio.xml that holds the content stack and the
 * overlays inline.
 */
@Singleton
public class FolioXmlReader
{
	@Inject
	public FolioXmlReader()
	{
	}

	/**
	 * Asset paths resolve against root. With headerOnly only the article's own attributes are
	 * read. The stream is always closed; any failure surfaces as ArticleReaderException.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean headerOnly)
			throws ArticleReaderException
	{
		try
		{
			ArticleDescriptor descriptor = new ArticleDescriptor();
			// With headerOnly the parse stops after the article's attributes, and finish still
			// runs on what was read.
			ArticleXmlSaxParser.parse(inFolioXml, descriptor, root, headerOnly);
			ArticleXmlSaxParser.finish(descriptor, root);
			// Set only after a full parse and finish succeed, so a failed read never returns a
			// descriptor.
			descriptor.isLegacyFolioFormat = true;
			return descriptor;
		}
		catch (ArticleReaderException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read folio xml at %s", root); //$NON-NLS-1$
			throw e;
		}
		catch (RuntimeException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read folio xml at %s", root); //$NON-NLS-1$
			throw new ArticleReaderException(e);
		}
		finally
		{
			// Runs on success and on both failure paths.
			AbstractXmlSaxParser.close(inFolioXml);
		}
	}
}
