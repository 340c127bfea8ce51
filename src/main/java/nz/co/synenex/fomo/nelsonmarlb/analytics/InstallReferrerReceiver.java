/*
 * Receives the install-referrer broadcast, logs its arrival under acquisition tracking and passes
 * the context and intent to Adobe Mobile Analytics' processReferrer for attribution.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        DpsLog.i(DpsLogCategory.ACQUISITION_TRACKING, "Install Referrer received.");
		Analytics.processReferrer(context, intent);
	}
}
