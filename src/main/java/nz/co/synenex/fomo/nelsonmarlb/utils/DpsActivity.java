/*
 * Base activity for the app's screens. It logs each lifecycle callback, tracks the latest
 * lifecycle state and registers itself as the application's current activity while started. While
 * resumed, it publishes a signal when the display turns by 180 degrees. It relays activity and
 * permission results to Cordova interfaces by swapping each caller's request code for a code it
 * issues, keeping a map from that code back to the interface and original code. It also passes
 * every activity result to the injected purchasing service.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.HashMap;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.purchasing.PurchasingService;
import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;
import nz.co.synenex.fomo.nelsonmarlb.webview.DpsCordovaInterfaceImpl;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class DpsActivity extends AppCompatActivity {

	/**
	 * Because this field is static, the static injection fills it rather than per-instance
	 * injection, and the field initializer of _deviceFlippedSignal needs it set first.
	 */
	@Inject
	static SignalFactory _signalFactory;
	
	@Inject
	PurchasingService _purchasingService;
	
	/**
	 * Only the lifecycle callbacks below write this state, and onRestart leaves it unchanged, so a
	 * restarting activity stays STOPPED until onStart.
	 */
	private ActivityState _activityState = ActivityState.UNINITIALIZED;
	
	/**
	 * Keyed by the issued request code; an entry is removed once its result arrives.
	 */
	private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<>();
	
	/**
	 * Issued codes cycle through 0 to 1023, so the 1025th request reuses code 0 and replaces any
	 * entry still waiting under it.
	 */
	private final int MAX_CORDOVA_REQUESTS = 1024;
	
	private int _requestCodeIndex = 0;
	
	private OrientationEventListener _orientationListener;
	
	/**
	 * Starts at -1, which matches no Surface rotation, so the first orientation callback only
	 * records the rotation and never dispatches.
	 */
	private int _lastRotation = -1;
		
	private SignalFactory.SignalImpl<Void> _deviceFlippedSignal = _signalFactory.createSignal();
	
	enum ActivityState {
		UNINITIALIZED,
		CREATED,
		STARTED,
		RESUMED,
		PAUSED,
		STOPPED,
		DESTROYED,
	}
	/**
	 * Maps a Cordova activity request onto a request code issued by this activity
	 *
	 */
	private class CordovaRequest {
		
		public DpsCordovaInterfaceImpl dpsCordovaInterface;
		public int marshalledRequestCode;
		public int originalRequestCode;
		
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)", getClass().getSimpleName(), this.hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
		
		super.onCreate(savedInstanceState);
		
		_activityState = ActivityState.CREATED;
		
		// The listener is enabled in onResume and disabled in onPause, so flips are reported only
		// while the activity is in the foreground.
		_orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {
			 @Override
			 public void onOrientationChanged(int orientation) {
			   int rotation = getWindowManager().getDefaultDisplay().getRotation();
			   // Only a half turn counts as a flip: 0 to 180, 90 to 270, or back. A quarter turn
			   // such as 0 to 90 only updates _lastRotation.
			   if (	(_lastRotation == Surface.ROTATION_0 && rotation == Surface.ROTATION_180) ||
					(_lastRotation == Surface.ROTATION_180 && rotation == Surface.ROTATION_0) ||
					(_lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270) ||
					(_lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90)) {
				   _deviceFlippedSignal.dispatch(null);
			   }
			   _lastRotation = rotation;				
			 }
		};	
	}
	
	public Signal<Void> getDeviceFlippedSignal() {
		return _deviceFlippedSignal;
	}
	
	@Override
	protected void onStart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", getClass().getSimpleName(), this.hashCode());
		super.onStart();
		
		_activityState = ActivityState.STARTED;
		
		// Registered on every start, so whichever activity started most recently is the current
		// one.
		MainApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onResume() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", getClass().getSimpleName(), this.hashCode());
		super.onResume();
		_orientationListener.enable();
		_activityState = ActivityState.RESUMED;
	}
	
	@Override
	protected void onPause() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", getClass().getSimpleName(), this.hashCode(), isFinishing());
		super.onPause();
		_orientationListener.disable();
		_activityState = ActivityState.PAUSED;
	}
	
	@Override
	protected void onStop() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), this.hashCode(), isChangingConfigurations());
		super.onStop();
		_activityState = ActivityState.STOPPED;
	}
	
	@Override
	protected void onRestart() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", getClass().getSimpleName(), this.hashCode());
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), this.hashCode(), isFinishing(), isChangingConfigurations());
		clearReferences();
		super.onDestroy();
		
		if (_purchasingService != null) {
			_purchasingService.cancelPurchases();
		}
		
		_activityState = ActivityState.DESTROYED;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){   
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s", getClass().getSimpleName(), this.hashCode(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), this.hashCode(),isFinishing(),isChangingConfigurations());
		super.onActivityResult(requestCode, resultCode, data);
		
		synchronized (this) {
			// The lookup and removal hold the same lock as createCordovaRequest, so a code is not
			// issued and consumed at the same time.
			CordovaRequest request = _cordovaRequestMap.get(requestCode);
			if (request != null) {
				// The interface receives its own original request code, not the issued one.
				request.dpsCordovaInterface.onActivityResult(request.originalRequestCode, resultCode, data);
				_cordovaRequestMap.remove(requestCode);
			}
		}

		if (_purchasingService != null) {
			// Every result reaches the purchasing service with the raw code, whether or not a
			// Cordova request matched it.
			_purchasingService.handleActivityResult(requestCode, resultCode, data);
		}		
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", getClass().getSimpleName(), this.hashCode(), outState.hashCode());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState){
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", getClass().getSimpleName(), this.hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);
		super.onRestoreInstanceState(savedInstanceState);	    
	}	
	
	@Override
	protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options) {		
		CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
		// The started activity sees the issued code, which onActivityResult maps back to the
		// caller.
		super.startActivityForResult(intent, newCordovaRequest.marshalledRequestCode, options);		
	}
		
	@SuppressLint("NewApi")
	public void requestPermissions (DpsCordovaInterfaceImpl dpsCordovaInterface, String[] permissions, int requestCode) {
        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
		super.requestPermissions(permissions, newCordovaRequest.marshalledRequestCode);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);		
		if (cordovaRequest != null) {
			try {
				cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(cordovaRequest.originalRequestCode,permissions,grantResults);
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
				e.printStackTrace();
			}
			_cordovaRequestMap.remove(requestCode);
		}		
	}
	
	private synchronized CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode) {

        // Brings the index back into range before use; with the increment below, codes run 0, 1,
        // ..., 1023, then 0 again.
        _requestCodeIndex %= MAX_CORDOVA_REQUESTS;
        
        CordovaRequest newCordovaRequest = new CordovaRequest();
        
		newCordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
		newCordovaRequest.marshalledRequestCode = _requestCodeIndex;
		newCordovaRequest.originalRequestCode = requestCode;
		
		CordovaRequest prevCordovaRequest = _cordovaRequestMap.put(_requestCodeIndex, newCordovaRequest);
		
		// An earlier request still waiting under the same code is dropped, and its result will go
		// to the newer interface instead.
		if (prevCordovaRequest != null) {
			DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
		}
		
		++_requestCodeIndex;
		
		return newCordovaRequest;
	}
	
	/**
	 * Clears the application's current activity only while it still points to this one, so an
	 * activity started since keeps its registration.
	 */
	private void clearReferences() {
		Activity curActivity = MainApplication.getCurrentActivity();
        if (this.equals(curActivity)) {
        	MainApplication.setCurrentActivity(null);
        }
     }
	
    /**
     * True only in STOPPED; a paused or destroyed activity returns false.
     */
    public boolean isActivityStopped() {
    	return _activityState == ActivityState.STOPPED;
    }
    
    public boolean isActivityResumed() {
    	return _activityState == ActivityState.RESUMED;
    }
}
