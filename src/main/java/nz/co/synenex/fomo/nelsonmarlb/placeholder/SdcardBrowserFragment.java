package nz.co.synenex.fomo.nelsonmarlb.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Fragment lifecycle callbacks are forwarded to the New Relic application state monitor so it can
 * track foreground and background transitions.
 */
@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reported after the superclass call so the fragment is started before the monitor counts
        // it.
        ApplicationStateMonitor.getInstance().activityStarted();

    }

    @Override
    protected void onStop()
    {

        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
