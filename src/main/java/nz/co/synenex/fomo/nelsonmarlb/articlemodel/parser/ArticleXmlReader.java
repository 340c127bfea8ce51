package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

/**
 * Reads an article in the current format: its article document (folio root) and, when the
 * manifest names one, its overlays document.
 */
@Singleton
public class ArticleXmlReader
{
	@Inject
	public ArticleXmlReader()
	{
	}

	/**
	 * Asset paths resolve against root. With headerOnly only the article's own attributes are
	 * read: no content stack, no overlays. Both streams are always closed; any failure surfaces as
	 * ArticleReaderException.
	 */
	public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml,
			File root, boolean headerOnly) throws ArticleReaderException
	{
		try
		{
			ArticleDescriptor descriptor = new ArticleDescriptor();
			ArticleXmlSaxParser.parse(inArticleXml, descriptor, root, headerOnly);
			// The overlays document is read into the same descriptor after the article document,
			// so its overlays follow any inline ones; a header-only read ignores it.
			if (inOverlaysXml != null && !headerOnly)
				ArticleXmlSaxParser.parse(inOverlaysXml, descriptor, root, false);
			// Runs once after both documents, since tiles and overlay placement need the whole
			// content stack and every overlay.
			ArticleXmlSaxParser.finish(descriptor, root);
			descriptor.isLegacyFolioFormat = false;
			return descriptor;
		}
		catch (ArticleReaderException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article xml of %s", DpsLog.getName(article)); //$NON-NLS-1$
			throw e;
		}
		catch (RuntimeException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article xml of %s", DpsLog.getName(article)); //$NON-NLS-1$
			// Runtime failures are wrapped too, so callers handle a single checked exception.
			throw new ArticleReaderException(e);
		}
		finally
		{
			// parse already closes the streams it reads; closing both here also covers the
			// overlays stream when it is never parsed (header-only read or an earlier failure).
			AbstractXmlSaxParser.close(inArticleXml);
			AbstractXmlSaxParser.close(inOverlaysXml);
		}
	}
}
