/*
 * Sends error, info, warning and wtf messages to android.util.Log, gating each call on the
 * category's isEnabled flag and tagging it with the category's tag. Messages are built by
 * createFormattedString with a US locale, and a formatting failure becomes the message text
 * instead of being thrown. Before logging, an UnknownHostException passed as the throwable is
 * wrapped in DpsUnknownHostException, which keeps its stack trace in the output. toast also logs
 * at warning level and shows the text on screen, and getName picks a display label for an entity.
 */
package nz.co.synenex.fomo.nelsonmarlb.debug.log;

import android.util.Log;

import java.net.UnknownHostException;
import java.util.Locale;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeCustomization;
import nz.co.synenex.fomo.nelsonmarlb.chrome.ChromeToast;
import nz.co.synenex.fomo.nelsonmarlb.model.Entity;

/**
 * Class responsible for handling log statements throughout the application.
 */
public final class DpsLog {

    public static void d(final DpsLogCategory category, final Throwable e) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category, final Throwable e, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void e(final DpsLogCategory category, final Throwable e) {
        if (category.isEnabled()) {
            // Android's Log.getStackTraceString returns an empty string when a throwable's cause
            // chain contains an UnknownHostException. The wrapper reports no cause and prints the
            // original trace itself, so the trace still appears in the log.
            if (e instanceof UnknownHostException) {
                // The variants that take only a throwable pass an empty message, so the stack
                // trace alone carries the information.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.e(category.getTag(), "", e);
            }
        }
    }

    public static void e(final DpsLogCategory category, final Throwable e, final String format, final Object... args) {
        if (category.isEnabled()) {
            if (e instanceof UnknownHostException) {
                Log.e(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.e(category.getTag(), createFormattedString(format, args), e);
            }
        }
    }

    public static void e(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void i(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void v(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void w(final DpsLogCategory category, final Throwable e) {
        if (category.isEnabled()) {
            if (e instanceof UnknownHostException) {
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.w(category.getTag(), e);
            }
        }
    }

    public static void w(final DpsLogCategory category, final Throwable e, final String format, final Object... args) {
        if (category.isEnabled()) {
            if (e instanceof UnknownHostException) {
                Log.w(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.w(category.getTag(), createFormattedString(format, args), e);
            }
        }
    }

    public static void w(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable e) {
        if (category.isEnabled()) {
            if (e instanceof UnknownHostException) {
                Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.wtf(category.getTag(), e);
            }
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable e, final String format, final Object... args) {
        if (category.isEnabled()) {
            if (e instanceof UnknownHostException) {
                Log.wtf(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) e));
            } else {
                Log.wtf(category.getTag(), createFormattedString(format, args), e);
            }
        }
    }

    public static void wtf(final DpsLogCategory category, final String format, final Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void toast(final DpsLogCategory category, final ChromeCustomization cd, final String format, final Object... args) {
        // Unlike the other methods, this one accepts a null category and simply does nothing.
        if ((category != null) && category.isEnabled()) {
            String stringToLog = null;
            if (format != null) {
                stringToLog = createFormattedString(format, args);
            }
            Log.w(category.getTag(), stringToLog);
            // The toast appears only when a format was given and the text was built from it.
            if (stringToLog != null) {
                ChromeToast.show(MainApplication.getAppContext(), stringToLog, 1, cd);
            }
        }
    }

    /**
     * Formats with Locale.US, so numbers do not vary with the device's locale. Any exception is
     * caught and its toString becomes the returned text: "%d" with a String argument raises
     * IllegalFormatConversionException, and that exception's description is logged in place of the
     * message. Nothing thrown during formatting leaves this helper.
     */
    private static String createFormattedString(final String format, final Object... args) {
        String s = "";
        try {
            s = String.format(Locale.US, format, args);
        } catch (Exception ex) {
            s = ex.toString();
        }
        return s;
    }

	// Not instantiable.
    private DpsLog() {
    }
    
    /**
     * Falls back to the entity id only when the name is null; an empty name is returned as it is.
     * A null entity throws NullPointerException.
     */
    public static String getName(Entity<?> entity){
        return (entity.getName() != null ? entity.getName() : entity.getEntityId());
    }	
}
