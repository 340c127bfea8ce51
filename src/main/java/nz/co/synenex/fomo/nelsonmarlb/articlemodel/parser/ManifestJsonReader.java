/*
 * Wraps ManifestJsonParser so that any failure, including runtime exceptions, is logged and
 * rethrown as ArticleReaderException. The stream is closed afterwards on every path, and errors
 * from closing are ignored.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ManifestJsonDescriptor;

@Singleton
public class ManifestJsonReader
{
	@Inject
	ManifestJsonParser _manifestJsonParser;

	@Inject
	public ManifestJsonReader()
	{
	}

	public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson)
			throws ArticleReaderException
	{
		try
		{
			return _manifestJsonParser.parse(inManifestJson);
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json"); //$NON-NLS-1$
			throw new ArticleReaderException(e);
		}
		finally
		{
			// A null stream skips closing.
			if (inManifestJson != null)
				try
				{
					inManifestJson.close();
				}
				catch (Exception e)
				{
				}
		}
	}
}
