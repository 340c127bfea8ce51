package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the article list a development (PhoneGap) server offers for preview and parses it.
 * Runs on the caller's thread.
 */
public class DownloadAndParseArticlesJsonOperation {
	/**
	 * The list's path on the development server: a JSON array in ArticlesJsonParser's format.
	 */
	static final String ARTICLES_JSON_PATH = "/articles.json";

	@Inject
	OkHttpClient _httpClient;
	@Inject
	ArticlesJsonParser _articlesJsonParser;

	/**
	 * @param phonegapServer host and port of the development server
	 * @return the served articles' descriptors, or null when the list could not be fetched or
	 *         read
	 */
	public ArrayList<ArticleDescriptor> execute(String phonegapServer) {
		// phonegapServer is pasted in as host[:port], so it must carry no scheme or path. The
		// request always goes over plain HTTP.
		String url = "http://" + phonegapServer + ARTICLES_JSON_PATH;
		Request request = new Request.Builder().url(url).build();
		try {
			Response response = _httpClient.newCall(request).execute();
			ResponseBody body = response.body();
			// The finally block closes the body on every path: an error status, a parse that
			// throws, or a normal return.
			try {
				if (!response.isSuccessful() || body == null) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to fetch %s: %d", url, response.code());
					return null;
				}
				return _articlesJsonParser.parse(body.byteStream());
			} finally {
				if (body != null) {
					body.close();
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to fetch %s", url);
			return null;
		}
	}
}
