/*
 * Routes web page console output into the app log. While alerts are disabled, it also handles
 * JavaScript alerts without showing a dialog.
 */
package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient {

	/**
	 * Only read in onJsAlert; no assignment appears here besides this initial false.
	 */
	private boolean _jsAlertsEnabled = false;

	public DpsSystemWebChromeClient(final DpsSystemWebViewEngine parentEngine) {
		super(parentEngine);
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		final String formatString = "%s" + "\n" + "    at %s:%s";
		// ERROR, LOG and WARNING map to error, info and warning logs; every other level goes to
		// debug.
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
			DpsLog.e(DpsLogCategory.WEBVIEW,
					formatString,
					consoleMessage.message(),
					consoleMessage.sourceId(),
					consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
			DpsLog.i(DpsLogCategory.WEBVIEW,
					formatString,
					consoleMessage.message(),
					consoleMessage.sourceId(),
					consoleMessage.lineNumber());
		}
		else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
			DpsLog.w(DpsLogCategory.WEBVIEW,
					formatString,
					consoleMessage.message(),
					consoleMessage.sourceId(),
					consoleMessage.lineNumber());
		}
		else {
			DpsLog.d(DpsLogCategory.WEBVIEW,
					formatString,
					consoleMessage.message(),
					consoleMessage.sourceId(),
					consoleMessage.lineNumber());
		}
		// Returning true marks the message as handled, so WebView does not do its own console
		// logging.
		return true;
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
		if (!_jsAlertsEnabled) {
			// Confirming at once lets the page's alert() call return with no dialog shown;
			// returning false leaves the alert to WebView's default handling.
			result.confirm();
			return true;
		}
		return false;
	}
}
