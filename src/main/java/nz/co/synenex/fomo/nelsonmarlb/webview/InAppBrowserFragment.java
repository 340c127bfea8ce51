package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeStyleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeTextView;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeViewType;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.utils.ExternalIntentHandler;
import nz.co.synenex.fomo.nelsonmarlb.web.WebViewUtils;

/**
 * In-app browser: a web page with a close button and a button that opens the page in the device
 * browser. Shown as a dialog over any activity, or filling InAppBrowserActivity.
 */
public class InAppBrowserFragment extends DialogFragment
{
	@Inject WebViewUtils _webViewUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject WebViewClientFactory _webViewClientFactory;
	@Inject ChromeCustomization _chromeCustomization;

	private static final String TAG = "InAppBrowserFragment";
	private static final String ARG_URI = "uri";

	/**
	 * Lets the page load the content's shared resources from their files. Not kept when Android
	 * re-creates the fragment; the page then loads without them.
	 */
	private DynamicContentContext _contentContext = null;
	private WebView _webView = null;

	public InAppBrowserFragment()
	{
		// Android re-creates the fragment through this no-argument constructor, so injection here
		// also covers a re-created fragment.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Set in the constructor so that a re-created fragment keeps the dialog style as well.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.InAppBrowserDialog);
	}

	/**
	 * @param contentContext the content the link is in, or null
	 */
	public static InAppBrowserFragment newInstance(final Uri uri, final DynamicContentContext contentContext)
	{
		final InAppBrowserFragment fragment = new InAppBrowserFragment();
		final Bundle args = new Bundle();
		// The URI goes into the arguments, which Android keeps when it re-creates the fragment.
		args.putParcelable(ARG_URI, uri);
		fragment.setArguments(args);
		fragment._contentContext = contentContext;
		return fragment;
	}

	/**
	 * Shows the page over the activity. A null activity is a no-op.
	 */
	public static void show(final Activity activity, final Uri uri, final DynamicContentContext contentContext)
	{
		final FragmentManager manager = activity == null ? null : activity.getFragmentManager();
		if (manager != null)
		{
			// TAG names this dialog in the fragment manager.
			newInstance(uri, contentContext).show(manager, TAG);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.view_in_app_browser, container, false);

		_webView = (WebView) view.findViewById(R.id.in_app_browser_web_view);
		_webViewUtils.applyViewerConfig(_webView);
		// Links in downloaded content may point at its local files.
		_webView.getSettings().setAllowFileAccess(true);
		_webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient(
				_contentContext != null ? _contentContext.getDynamicContent() : null,
				_contentContext != null ? _contentContext.getSharedResources() : null));

		final ChromeTextView closeButton = (ChromeTextView) view.findViewById(R.id.in_app_browser_close);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				close();
			}
		});
		final ChromeTextView openExternalButton = (ChromeTextView) view.findViewById(R.id.in_app_browser_open_external);
		openExternalButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The page shown now, which may differ from the one first loaded.
				final String url = _webView.getUrl();
				// Before any page has loaded, getUrl is null, and the URI the fragment was opened
				// with is used instead.
				_externalIntentHandler.handleUri(url != null ? Uri.parse(url) : getUri());
			}
		});

		_chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, closeButton, openExternalButton);
		final ChromeStyleDescriptor navigationBarStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		// Without a style or a background color, the bar keeps the color from the layout.
		if (navigationBarStyle != null && navigationBarStyle.backgroundColor != null)
		{
			view.findViewById(R.id.in_app_browser_bar).setBackgroundColor(navigationBarStyle.backgroundColor);
		}

		if (savedInstanceState != null)
		{
			// After re-creation, the web view's pages and history are restored instead of the
			// first URI being loaded again.
			_webView.restoreState(savedInstanceState);
		}
		else
		{
			_webView.loadUrl(getUri().toString());
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (_webView != null)
		{
			// The web view's state goes into the fragment's bundle; onCreateView reads it back.
			_webView.saveState(outState);
		}
	}

	@Override
	public void onDestroyView()
	{
		if (_webView != null)
		{
			// The fragment may outlive its view. The web view is destroyed with the view so that
			// it stops its work and frees its resources.
			_webView.destroy();
			_webView = null;
		}
		super.onDestroyView();
	}

	private Uri getUri()
	{
		return getArguments().getParcelable(ARG_URI);
	}

	/**
	 * A dialog is dismissed; filling an activity, the activity is finished.
	 */
	private void close()
	{
		if (getShowsDialog())
		{
			// State loss is allowed so that closing still works after the activity has saved its
			// state.
			dismissAllowingStateLoss();
		}
		else
		{
			// When it is not a dialog, the fragment fills InAppBrowserActivity, so closing it ends
			// that activity.
			getActivity().finish();
		}
	}
}
