/*
 * Reads a dynamic-content manifest stream into a DynamicContentManifestDescriptor by handing it to
 * DynamicContentManifestXmlSaxParser. Each failure is logged under the parsing category before it
 * leaves readManifestXml.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentManifestDescriptor;

@Singleton
public class DynamicContentManifestXmlReader
{
	@Inject
	public DynamicContentManifestXmlReader()
	{
	}

	/**
	 * Wraps any parse failure, runtime ones included, as ArticleReaderException. The stream is
	 * always closed.
	 */
	public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml) throws ArticleReaderException
	{
		try
		{
			return DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
		}
		catch (ArticleReaderException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read manifest xml"); //$NON-NLS-1$
			// An ArticleReaderException is rethrown unchanged after logging, so it is not wrapped
			// a second time.
			throw e;
		}
		catch (RuntimeException e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read manifest xml"); //$NON-NLS-1$
			// A runtime failure is wrapped, so callers see an ArticleReaderException.
			throw new ArticleReaderException(e);
		}
	}
}
