package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsTracker;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.OverlayType;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Opens URIs and intents in other apps, starting them from the current activity.
 */
@Singleton
public class ExternalIntentHandler
{
    @Inject
    AnalyticsTracker _tracker;

    @Inject
    FileUtils _fileUtils;

    @Inject
    UriUtils _uriUtils;

    @Inject
    public ExternalIntentHandler()
    {
        // The constructor injects itself from the application graph, so the fields are set before
        // the adapter injects them a second time, and constructing this class needs the
        // application to be initialised.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Track analytics and handle the uri
     *
     * @param uri The uri
     * @param overlayName Name of the overlay containing the uri
     * @param overlayType Type of the overlay containing the uri
     * @return true if it was successful
     */
    public boolean handleUriWithAnalytics(final Uri uri, final String overlayName, final OverlayType overlayType)
    {
        // Track clicks on http uris
        if (UriUtils.isHttpUri(uri))
        {
            // Only http URIs are tracked, and they are tracked before handling whether or not
            // opening succeeds.
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }

        return handleUri(uri);
    }

    /**
     * Handle uri by opening an activity
     *
     * @param uri The uri. May be a file
     * @return true if it was successful
     */
    public boolean handleUri(Uri uri)
    {
        // This flag holds the result for every URI type, not only for files.
        boolean handledFileUri = false;
        File file = null;

        // Determine who can handle the uri
        boolean isFileUri = UriUtils.isFileUri(uri);
        if (isFileUri)
        {
            // Attempt to create a file with the file path.
            // If this doesn't exist, escape the file path and try again
            String path = uri.getPath();
            // An unescaped path is tried first, and the escaped form is used only when the raw one
            // is missing.
            file = new File(path);

            if (!_fileUtils.fileExists(file))
            {
                final String escapedPath = _fileUtils.getEscapedPath(path);

                // Return if the path and escaped path are the same
                if (path.equals(escapedPath))
                {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", path);
                    // If escaping leaves the path unchanged, a second lookup would fail the same
                    // way, so this returns early.
                    return false;
                }

                // Try the file with the escaped path
                file = new File(escapedPath);

                if (!_fileUtils.fileExists(file))
                {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path and escaped file path do not exist. " +
                        "Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"", path, escapedPath);
                    return false;
                }

                // Update the Uri with an escaped path
                uri = Uri.fromFile(file);
                // From here on uri refers to the escaped file, so the mime type and the content
                // URI below are derived from it.
                DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.", path, escapedPath);
            }
        }

        // Get the mimetype from the file url
        final String mimeType = UriUtils.getMimeType(uri);

        // mimeType may be null, in which case the generic intent branch is used.
        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);

        // If the uri points to a file and it was an html uri
        if (isFileUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            // Try Chrome first, then the built-in browser
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");

            // File HTML is shared through a content URI with a read grant rather than a file URI,
            // so that the browser can read it.
            final Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            final Uri contentUri = _uriUtils.getContentUriFromFileUri(uri);
            chromeIntent.setDataAndType(contentUri, mimeType);
            chromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the class name explicitly targets a single component; if that component is
            // missing, the query in handleIntent returns empty and the built-in browser is tried
            // next.
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            final Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
            builtinIntent.setDataAndType(contentUri, mimeType);
            builtinIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // The || operator short-circuits, so the built-in browser is only tried when Chrome
            // could not be resolved.
            handledFileUri = handleIntent(chromeIntent) || handleIntent(builtinIntent);
        }
        else
        {
            // Non-HTML files and non-file URIs both go through a plain ACTION_VIEW intent, letting
            // the system choose the app.
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");

            final Intent defaultIntent = new Intent();
            defaultIntent.setAction(Intent.ACTION_VIEW);

            // Attempt to open the file with a suitable application from the device
            if (UriUtils.isFileUri(uri))
            {
                final Uri contentUri = _uriUtils.getContentUriFromFileUri(uri);
                defaultIntent.setDataAndType(contentUri, mimeType);
                // setFlags replaces every existing flag, so the read grant is the only flag set on
                // this intent.
                defaultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                // Non-file URIs, such as http, are passed through unchanged with no type, so the
                // type is inferred by the resolver.
                defaultIntent.setData(uri);
            }

            handledFileUri = handleIntent(defaultIntent);
        }

        if (!handledFileUri)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
        }

        return handledFileUri;
    }

    /**
     * Handle intent by opening an activity
     *
     * @param intent The intent
     * @return true if it was successful
     */
    public boolean handleIntent(final Intent intent)
    {
        // The current activity is used instead of the application context, so no NEW_TASK flag is
        // needed.
        final Context context = MainApplication.getCurrentActivity();

        if (context == null)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
            // If no activity is in the foreground, nothing is launched and false is returned.
            return false;
        }

        return handleIntent(intent, context);
    }

    /**
     * Validate and handle intent by opening an activity
     *
     * @param intent  The intent
     * @param context The activity context
     * @return true if it was successful
     */
    private boolean handleIntent(final Intent intent, final Context context)
    {
        boolean handledIntent = false;
        final PackageManager packageManager = context.getPackageManager();
        // Resolving first avoids a launch that would be certain to fail, and an empty result means
        // false.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        if (list == null || list.isEmpty())
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }
        else
        {
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // If the activity disappears between resolving and starting it, the error is only
                // logged.
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            // This is set to true after any resolvable launch attempt, even when startActivity
            // threw.
            handledIntent = true;
        }

        return handledIntent;
    }
}
