/*
 * Builds the text and intents used to share a content element, and records which app the user
 * shares to. getCompleteSocialShareUrl sits underneath every per-channel text builder (generic,
 * Facebook, Twitter, email), and getShareIntent combines those builders into one chooser intent.
 * The chooser has a targeted intent for each activity that accepts a plain-text send, with
 * recognised apps moved to the front. The two collaborator fields are assigned by the injection
 * adapter after the constructor runs, so they are null inside the constructor. sendAnalytics turns
 * a chosen component into a channel name and passes it to ArticleEvents.
 */
package nz.co.synenex.fomo.nelsonmarlb.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.analytics.ArticleEvents;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.utils.DeviceUtils;

/**
 * One instance per object graph, so this class must keep no per-share state.
 */
@Singleton
public class SocialShareService {

    /**
     * Package-private so the generated adapter can assign it directly in injectMembers.
     */
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ArticleEvents _articleEvents;


    /**
     * Left empty because both dependencies arrive through field injection once construction
     * finishes.
     */
    @Inject
    public SocialShareService() {
    }

    /**
     * Builds the share URL, adding the collection version and channel for Adobe share URLs.
     */
    public String getCompleteSocialShareUrl(ContentElement ce, CollectionElement cle, String shareMethod) {
        // A null URL becomes empty, so the result is never null and a missing URL yields "".
        String url = ce.getSocialSharingUrl();
        if (url == null) {
            url = "";
        }
        // Only these URLs get extra parameters, and they are always joined with "&". Example:
        // "…adobe.com/ssp?x=1" with version "v2" and method "Twitter" becomes
        // "…adobe.com/ssp?x=1&viewRef=v2&channel=Twitter".
        if (url.contains("adobe.com/ssp")) {
            // cle and its collection must be non-null on this branch, otherwise this throws.
            String versionId = cle.getCollection().getLatestVersionHref();
            if (cle.getCollection().isSideloaded()) {
                // sideloaded collections don't get a version reference
                versionId = null;
            }
            if (versionId != null) {
                url += "&viewRef=" + versionId;
            }
            // A null or empty share method adds no channel parameter.
            if (shareMethod != null && !shareMethod.isEmpty()) {
                url += "&channel=" + shareMethod;
            }
        }
        return url;
    }

    public String getGenericText(ContentElement ce, CollectionElement cle, String shareMethod) {
        // Title, one space, then the URL; a null title is written as the text "null".
        return ce.getTitle() + " " + getCompleteSocialShareUrl(ce, cle, shareMethod);
    }

    public String getFacebookText(ContentElement ce, CollectionElement cle) {

        // Facebook receives only the URL, with no title.
        return getCompleteSocialShareUrl(ce, cle, "Facebook");
    }

    /**
     * Title plus URL, shortening long titles to the short title or an ellipsised cut.
     */
    public String getTwitterText(ContentElement ce, CollectionElement cle) {
        String t = ce.getTitle();
        String st = ce.getShortTitle();

        // Titles over 116 characters are replaced. Example: a 130-character title with an empty
        // short title becomes its first 115 characters plus "…", 116 in total. A 90-character
        // short title is used unchanged, and a 120-character one is cut the same way. The short
        // title must be non-null whenever the title is long.
        if (t.length() > 116) {
            if (st.isEmpty()) {
                t = t.substring(0, 115) + "…";
            } else {
                if (st.length() > 116) {
                    t = st.substring(0, 115) + "…";
                } else {
                    t = st;
                }
            }
        }

        return t + " " + getCompleteSocialShareUrl(ce, cle, "Twitter");
    }

    public String getEmailSubject(ContentElement ce) {

        return ce.getTitle();
    }

    /**
     * Article body if available, otherwise the abstract, the short abstract or an empty string.
     */
    public String getArticleText(ContentElement ce) {
        // Only an Article can supply full text; other elements go straight to the abstract
        // fallbacks.
        String articleBody = null;

        if (ce instanceof Article) {
            Article a = (Article) ce;
            articleBody = a.getArticleText();
        }
        // Only null triggers the fallback, so an empty article text is returned as empty.
        if (articleBody == null) {
            if (ce.getAbstract() != null) {
                articleBody = ce.getAbstract();
            } else if (ce.getShortAbstract() != null) {
                articleBody = ce.getShortAbstract();
            } else {
                articleBody = "";
            }
        }
        return articleBody;
    }

    /**
     * Maps the chosen share target to a channel name and tracks it.
     *
     * @return the channel name, or "unknown" if no target was given
     */
    public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {
        // "unknown" is returned without tracking when either argument, or the package or class
        // name, is null.
        String app = "unknown";

        if (componentName != null && collectionElement != null) {
            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();
            if (packageName != null && className != null) {
                // Known package names map to fixed channel names; the docs package maps only its
                // two listed activities. Any other docs activity is still tracked, but as
                // "unknown".
                if (packageName.equals("com.facebook.katana")) {
                    app = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    app = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    app = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    app = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    app = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        app = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        app = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    app = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    app = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    app = "TencentWeibo";
                } else {
                    // Unrecognised apps are tracked under their raw package name.
                    app = packageName;
                }
                _articleEvents.trackSocialShare(collectionElement, app);
            }
        }
        return app;
    }

    /**
     * HTML e-mail body with title, article text, share URL and a "shared via" footer.
     */
    public Spanned getEmailText(ContentElement ce, CollectionElement cle, Resources res) {
        String myLabel = _deviceUtils.getApplicationLabel();


        // Title and body go into the HTML unchanged, so any markup in them is rendered. The URL is
        // appended without paragraph tags.
        String emailText = "<p><b>" + ce.getTitle() + "</b></p>";
        emailText += "<p>" + getArticleText(ce) + "</p>";
        emailText += getCompleteSocialShareUrl(ce, cle, "Mail");
        emailText += "<p>--</p>";
        // The shared_via resource needs a format specifier to receive the app label.
        emailText += "<p>" + String.format(res.getString(R.string.shared_via), myLabel) + "</p>";

        // API 24+ needs the flags overload; both branches prepend a line break before the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml("<br>" + emailText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml("<br>" + emailText);
        }
    }

    /**
     * Builds a chooser with one targeted share intent per app, well-known apps first.
     *
     * @param socialShareReceiverId suffix of the "social.analytics." broadcast action
     */
    public Intent getShareIntent(Context ctxt, CollectionElement cle, String socialShareReceiverId) {
        final PackageManager packageManager = ctxt.getPackageManager();
        final Resources res = ctxt.getResources();

        final ContentElement ce = cle.getContentElement();

        // The action carries the receiver id, and the package restriction keeps the broadcast
        // inside this app.
        Intent analyticsIntent = new Intent("social.analytics." + socialShareReceiverId);
        analyticsIntent.setPackage(MainApplication.getAppContext().getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, 0, analyticsIntent, 0);
        // Passed to the chooser so the system reports the picked component through the analytics
        // broadcast.
        IntentSender iSend = pendingIntent.getIntentSender();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(sharingIntent, 0);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // With no matching activity, the plain ACTION_SEND intent is returned without a chooser.
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Boolean prepend = false;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                // Default text for any app. Its channel is the activity class name, which only
                // affects Adobe URLs.
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(ce, cle, info.activityInfo.name));

                // Package and class together pin the intent to exactly this activity.
                targetedShareIntent.setPackage(info.activityInfo.packageName);
                targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                if (targetedShareIntent.getPackage().equals("com.facebook.katana")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(ce, cle));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.twitter.android")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(ce, cle));
                    // Twitter's direct-message activity gets its own label so it is
                    // distinguishable from the tweet target.
                    if (info.activityInfo.name.contains("DMActivity")) {
                        // label the direct-message target separately from the tweet target
                        targetedShareIntent = new LabeledIntent(targetedShareIntent, info.activityInfo.packageName, "Direct Message", info.icon);
                    }
                        prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.pinterest")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(ce, cle, "Pinterest"));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.plus")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(ce, cle, "GooglePlus"));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.gm")) {
                    sharingIntent.setType("text/html");
                    // Mail gets the title as subject and the Spanned HTML body as text.
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(ce));
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(ce, cle, res));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.docs")) {
                    // Only the clipboard activity gets URL-only text and moves to the front; the
                    // Drive upload keeps the generic text at the end.
                    if (info.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(ce, cle, "CopyToPasteboard"));
                        prepend = true;
                    }
                }
                // Inserting at index 0 reverses the order of recognised apps. Example: Facebook
                // matched before Twitter gives [Twitter, Facebook, others…].
                if (prepend) {
                    targetedShareIntents.add(0, targetedShareIntent);
                } else {
                    targetedShareIntents.add(targetedShareIntent);
                }
            }

            // API 22+ reports the chosen target through the analytics broadcast; older versions track it as unknown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The last list entry becomes the chooser's main intent and the rest become
                // initial intents. Normally that last entry is an unrecognised app, unless every
                // target was prepended.
                sharingIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), res.getString(R.string.chooser_title), iSend);
            } else {
                sharingIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), res.getString(R.string.chooser_title));
                // Without the sender callback, the share is tracked as "unknown" here, before the
                // user picks anything.
                _articleEvents.trackSocialShare(cle, "unknown");
            }
            // The remaining targeted intents appear in the chooser ahead of its main intent.
            sharingIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        }
        return sharingIntent;
    }
}
