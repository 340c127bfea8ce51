/*
 * Decides whether a requested URL is one of the app's bundled Cordova scripts and, if so, maps it
 * to its path under the www assets folder. The list of script names is built on the first lookup
 * by scanning cordova_plugins.js.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

@Singleton
public class DpsPluginJSInterceptor {

	/**
	 * Shared across instances; initialize fills it once, and after that it is only read.
	 */
	private static List<String> _pluginJSList = new ArrayList<>();
	private static final Pattern FILE_ENTRY_PATTERN = Pattern.compile("\"file\": ");
	private static final Matcher FILE_ENTRY_MATCHER = FILE_ENTRY_PATTERN.matcher("");
	private static final AtomicBoolean _initialized = new AtomicBoolean(false);

	@Inject
	public DpsPluginJSInterceptor(){}


	/**
	 * Suffix match where the first hit wins. With cordova.js listed, a URL ending in /cordova.js
	 * maps to www/cordova.js. Returns null when nothing matches.
	 */
	public String getPluginJSAssetPath(final String url) {
		initialize();
		for (final String pluginJS : _pluginJSList) {
			if (url.endsWith(pluginJS)) {
				return "www/" + pluginJS;
			}
		}
		return null;
	}

	// Collects cordova.js, cordova_plugins.js and every "file" entry listed in cordova_plugins.js, once.
	private synchronized void initialize() {
		// The flag is set before reading, so a failed read is not retried and later lookups see
		// only the two fixed names.
		if (!_initialized.getAndSet(true)) {
			InputStream is = null;
			try {
				_pluginJSList.add("cordova.js");
				_pluginJSList.add("cordova_plugins.js");
				is = MainApplication.getAppContext().getAssets().open("www/cordova_plugins.js");
				if (is != null) {
					final BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
					String line;
					String jsFile;
					while ((line = br.readLine()) != null) {
						FILE_ENTRY_MATCHER.reset(line);
						if (FILE_ENTRY_MATCHER.find()) {
							// Takes the text between the quotes, assuming the line ends with a
							// quote and a comma. For "file": "plugins/a.js", the start skips the
							// opening quote and length - 2 drops the closing quote and comma,
							// giving plugins/a.js.
							jsFile = line.substring(FILE_ENTRY_MATCHER.end() + 1, line.length() - 2);
							_pluginJSList.add(jsFile);
						}
					}
				}
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
					}
				}
			}
		}
	}
}
