package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

/**
 * Any failure to read an article, overlays or manifest document: a malformed or unsupported
 * document, or an I/O error while reading it.
 */
public class ArticleReaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ArticleReaderException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying parser, I/O or runtime failure as the cause, so its own stack trace is
	 * logged with it.
	 */
	public ArticleReaderException(Throwable cause)
	{
		super(cause);
	}
}
