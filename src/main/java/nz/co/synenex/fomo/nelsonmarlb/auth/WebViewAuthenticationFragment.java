package nz.co.synenex.fomo.nelsonmarlb.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeAlertDialog;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.FontUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.HttpUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;

public class WebViewAuthenticationFragment extends DialogFragment
{
	/* Dagger objects */
	@Inject EntitlementService _entitlementService;
	/**
	 * These fields are filled by the application graph in the constructor and must be set before
	 * onCreateView or buildAuthenticationUrl use them.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject AnalyticsTracker _analyticsTracker;
	@Inject WebViewUtils _webViewUtils;
	@Inject BackgroundExecutor _executor;
	@Inject HttpUtils _httpUtils;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject FontUtils _fontUtils;

	/**
	 * Set in onCreateView and used later by finishAuthentication to hide the page, so the callback
	 * can only arrive after the view exists.
	 */
	protected WebView _webViewAuth = null;
	private ChromeTextView _closeButton = null;
	private LinearLayout _view = null;
	/**
	 * Navigation bar style read once at construction; may be null, in which case the container
	 * keeps its layout defaults, and it is also passed to the error alert.
	 */
	private ChromeStyleDescriptor _ccsd = null;

	/**
	 * Default constructor for android code to leverage.
	 */
	public WebViewAuthenticationFragment()
	{
		// Injection must come first because the next lines already use _chromeCustomization.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
		_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
	}

	/**
	 * Inflate the container view for the web auth fragment.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		_view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
		// Color and opacity are each optional, so either can be applied without the other.
		if (_ccsd != null)
		{
			if (_ccsd.backgroundColor != null)
			{
				_view.setBackgroundColor(_ccsd.backgroundColor);
			}
			if (_ccsd.backgroundOpacity != null)
			{
				_view.setAlpha(_ccsd.backgroundOpacity);
			}
		}
		_webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
		// Configures the WebView before the client is set and before any URL is loaded.
		_webViewUtils.applyViewerConfig(_webViewAuth);

		_webViewAuth.setWebViewClient(new WebViewClient()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Any URL containing the callback scheme ends the flow; every other URL is loaded
				// into the same WebView and reported as handled, so navigation never leaves the
				// dialog.
				if (url.contains("aemm://auth"))
				{
					finishAuthentication(url);
					return false;
				}
				else
				{
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// Both error callbacks and the HTTP error callback only defer to the default
				// WebViewClient behavior; no error here closes the dialog.
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
			{
				super.onReceivedHttpError(view, request, errorResponse);
			}
		});

		_webViewAuth.loadUrl(buildAuthenticationUrl());

		_closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);
		_closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// State-loss dismissal lets the close button work even after the host activity has
				// saved its state.
				WebViewAuthenticationFragment.this.dismissAllowingStateLoss();
			}
		});
		_chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);
		final ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		// The style is fetched again after registerViews, and the close button gets the navigation
		// background color when one is set.
		if (nav_ccsd != null && nav_ccsd.backgroundColor != null)
		{
			_closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
		}
		// Window.setStatusBarColor exists only from API 21, so older devices keep the default
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
			if (status_ccsd != null && status_ccsd.backgroundColor != null)
			{
				getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
			}
		}

		return _view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The host is read after super.onDetach; only a CollectionActivity host has its HUD state
		// reset.
		final Activity activity = getActivity();
		if (activity instanceof CollectionActivity)
		{
			((CollectionActivity) activity).getHudViewController().resetState();
		}
	}

	/**
	 * We overrode the authentication URL loading to intercept any "aemm://auth" calls.
	 * This is where we finally get a chance to manage the results.
	 *
	 * @param callbackUrl Expect a big nasty URL with parameters.
	 */
	private void finishAuthentication(final String callbackUrl)
	{
		//Hide the view while we clean up.
		_webViewAuth.setVisibility(View.INVISIBLE);

		final Uri uri = Uri.parse(callbackUrl);
		final String errorCode = uri.getQueryParameter("errorCode");
		final String requestId = uri.getQueryParameter("requestId");
		if (!Strings.isNullOrEmpty(errorCode))
		{
			final String errorMessage = uri.getQueryParameter("errorMessage");
			// Only user cancellation skips the alert; "error" and any other non-empty code both
			// show the same message and differ only in the log text.
			if ("user_cancelled".equals(errorCode))
			{
				DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)",
						errorCode, errorMessage, requestId);
			}
			else
			{
				// Display an error to the user about something not working.
				new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils)
						.setMessage(R.string.authenticationWebError)
						.setPositiveButton(R.string.alert_ok, null)
						.show();
				if ("error".equals(errorCode))
				{
					DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)",
							errorCode, errorMessage, requestId);
				}
				else
				{
					DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)",
							errorCode, errorMessage, requestId);
				}
			}
		}
		else
		{
			DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
		}

		// The dialog is dismissed on every outcome before the background refresh is queued.
		dismissAllowingStateLoss();

		// Refresh the entitlements and project info regardless of the outcome.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Non-entitlements are cleared before the project info refresh, so they are gone
				// even if the refresh throws.
				_entitlementService.clearNonEntitlements();
				try
				{
					_entitlementService.refreshProjectInfo();
				}
				catch (final IOException e)
				{
					// An IOException is logged and swallowed; the dialog is already closed and
					// nothing retries.
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
				}
			}
		});
	}

	/**
	 * Collects device id, marketing version, bundle id and the callback template into a map, then
	 * has _httpUtils expand them into the web authentication base URL.
	 */
	protected String buildAuthenticationUrl()
	{
		final Map<String, String> vars = new HashMap<String, String>();
		vars.put("uuid", _analyticsTracker.getDeviceId());
		vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
		vars.put("bundleId", _entitlementService.getBundleId());
		// The redirect template names exactly the three query parameters that finishAuthentication
		// reads back.
		vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");
		return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), vars);
	}

	/*****************************************************************************/
	/*** Factory method ***/
	/*****************************************************************************/

	public static void showAuthenticationDialog(final Activity activity)
	{
		// A null activity yields a null manager, so the call does nothing.
		final FragmentManager manager = activity == null ? null : activity.getFragmentManager();
		if (manager != null)
		{
			// Do nothing if the dialog is already showing
			if (manager.findFragmentByTag("WebViewAuthenticationFragment") == null)
			{
				// executePendingTransactions commits the show at once, so an immediate second call
				// finds the tag and does not add a second dialog.
				new WebViewAuthenticationFragment().show(manager, "WebViewAuthenticationFragment");
				manager.executePendingTransactions();
			}
		}
	}
}
