/*
 * Starts the preflight screens and the collection viewer from a given activity, choosing intent
 * flags and whether the caller finishes. The public goTo methods pick a target and a set of
 * NavigationDetails; launchActivity turns that set into flags, starts the activity, then finishes
 * the caller when asked. Flags that need newer platform levels are added only on those levels.
 */
package nz.co.synenex.fomo.nelsonmarlb.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.collectionview.CollectionActivity;

public class PreflightNavigator {

    private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details) {
        // The intent is built from the application context but started from the current activity
        // below.
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context,activityClass);
        // Every launch through this helper suppresses the transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        List<NavigationDetails> detailsList = Arrays.asList(details);

        if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (detailsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Launch-adjacent exists from Android N; on older versions the option is skipped without
        // error.
        if (detailsList.contains(NavigationDetails.ADJACENT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        // The new activity is started before the caller finishes.
        currentActivity.startActivity(intent);

        if (detailsList.contains(NavigationDetails.FINISH) || detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // Below Lollipop FINISH_AND_REMOVE_TASK falls back to a plain finish; if both finish
            // options are given, removing the task wins where supported.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            }
            else {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity activity) {
        // Clears activities above the login screen and finishes the caller.
        launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity activity) {
        // Leaving a CollectionActivity also removes its task; in multi-window mode the drawer opens adjacent.
        if (activity instanceof CollectionActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK,
                        NavigationDetails.ADJACENT);
            }
            else {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        }
        else {
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    public static void goToProfileActivity(Activity activity) {
        // With no details the profile opens on top and the caller stays in the back stack.
        launchActivity(activity, PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(Activity activity, String projectId, String orientation){
        // Built here rather than through launchActivity because it carries extras; it always opens
        // in a new task and, from Android N, beside the current window.
        Intent intent = new Intent(activity, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        // The project id travels under the PreflightPublication key.
        intent.putExtra("PreflightPublication", projectId);
        intent.putExtra("PreflightOrientation", orientation);
        activity.startActivity(intent);
    }

    /**
     * Options read by launchActivity, which only tests membership, so order and duplicates make no
     * difference.
     */
    public enum NavigationDetails {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT,
    }
}
