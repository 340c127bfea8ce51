package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import nz.co.synenex.fomo.nelsonmarlb.InAppBrowserActivity;
import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.collectionview.DynamicContentContext;
import nz.co.synenex.fomo.nelsonmarlb.webview.InAppBrowserFragment;

/**
 * URI helpers: scheme checks, MIME types, path joining, opening links, and content URIs for local
 * files through the app's FileProvider.
 */
@Singleton
public class UriUtils {

    /**
     * Authority of the FileProvider declared in the manifest, after the package name.
     */
    static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Static injection; lazy so that it is built on the first link opened, not at start-up.
     */
    @Inject
    static Lazy<ExternalIntentHandler> _externalIntentHandler;

    private final Context _context;

    @Inject
    public UriUtils(Context context) {
        _context = context;
    }

    /**
     * True for http and https, in any case; false for null.
     */
    public static boolean isHttpUri(Uri uri) {
        final String scheme = uri == null ? null : uri.getScheme();
        return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    public static boolean isFileUri(Uri uri) {
        final String scheme = uri == null ? null : uri.getScheme();
        // equalsIgnoreCase returns false for a null scheme, so a null URI and a relative URI
        // without a scheme both count as not file URIs.
        return "file".equalsIgnoreCase(scheme);
    }

    /**
     * Whether loading the URI can succeed now: a web URI needs the network, a file URI needs its
     * file (bundled assets always count as present). Other schemes, such as navto or goto links,
     * are left to their handlers and count as resolvable. Null is not resolvable.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (uri == null) {
            return false;
        }
        if (isHttpUri(uri)) {
            return networkUtils.isOnline();
        }
        if (isFileUri(uri)) {
            final String path = uri.getPath();
            // Paths under /android_asset/ are read from the APK, not from the file system, so
            // File.exists would report them as missing.
            return path != null && (path.startsWith("/android_asset/") || new File(path).exists());
        }
        return true;
    }

    /**
     * The MIME type for the URI's file extension, or null when it is not known.
     */
    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        // The extension is taken from the whole URI text, e.g. ".../doc.PDF" gives "PDF". It is
        // lowercased because MimeTypeMap matches lowercase extensions.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // Locale.US keeps the lowercasing the same on every device; in a Turkish locale, "I" would
        // become a dotless i.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * Joins two parts with exactly one "/" between them, e.g. "http://a/b/" and "/c" give
     * "http://a/b/c". A null or empty part gives the other one.
     */
    public static String combinePathParts(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        final boolean firstEndsWithSlash = first.endsWith("/");
        final boolean secondStartsWithSlash = second.startsWith("/");
        if (firstEndsWithSlash && secondStartsWithSlash) {
            // Only one slash is dropped: "a/" and "/c" give "a/c", but "a//" and "/c" give "a//c".
            return first + second.substring(1);
        } else if (firstEndsWithSlash || secondStartsWithSlash) {
            return first + second;
        } else {
            // Neither part has a slash at the join, so one is added: "a" and "c" give "a/c".
            return first + "/" + second;
        }
    }

    /**
     * Null for null text.
     */
    public static Uri stringToAndroidUri(String uriString) {
        return uriString == null ? null : Uri.parse(uriString);
    }

    /**
     * Opens a link. With openInApp, web and file URIs open in the in-app browser, over the given
     * activity or else the current one (in a new InAppBrowserActivity when there is none); the
     * content context, when given, lets the page use the content's shared resources. Everything
     * else goes to another app through ExternalIntentHandler.
     *
     * @return false when no app could open the URI
     */
    public static boolean handleUri(Activity activity, DynamicContentContext contentContext, Uri uri, boolean openInApp) {
        if (uri == null) {
            return false;
        }

        if (openInApp && (isHttpUri(uri) || isFileUri(uri))) {
            // An activity passed in takes precedence, so the dialog opens over the caller and not
            // over whatever activity is current.
            final Activity host = activity != null ? activity : MainApplication.getCurrentActivity();
            if (host != null) {
                InAppBrowserFragment.show(host, uri, contentContext);
            } else {
                final Context context = MainApplication.getAppContext();
                final Intent intent = new Intent(context, InAppBrowserActivity.class);
                intent.setData(uri);
                // Starting an activity from the application context needs NEW_TASK, because there
                // is no task for it to join.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        }

        // The static injection must have run before this call, or _externalIntentHandler is null
        // here.
        return _externalIntentHandler.get().handleUri(uri);
    }

    /**
     * A content URI that other apps may read (with a read grant) for a local file URI.
     */
    public Uri getContentUriFromFileUri(Uri fileUri) {
        // The authority must match android:authorities of the FileProvider in the manifest.
        // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
        // shares.
        return FileProvider.getUriForFile(_context, _context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX,
                new File(fileUri.getPath()));
    }
}
