package nz.co.synenex.fomo.nelsonmarlb.webview;

import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nz.co.synenex.fomo.nelsonmarlb.utils.DpsActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

/**
 * Cordova interface that routes activity-result and permission requests through the DpsActivity
 * taken from the web view context.
 */
public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {

	private final DpsActivity _dpsActivity;

	public DpsCordovaInterfaceImpl(final DpsWebViewContext dpsWebViewContext) {
		this(dpsWebViewContext, Executors.newCachedThreadPool());
	}

	public DpsCordovaInterfaceImpl(final DpsWebViewContext dpsWebViewContext, final ExecutorService threadPool) {
		super(dpsWebViewContext.getDpsActivity(), threadPool);

		_dpsActivity = dpsWebViewContext.getDpsActivity();
	}

	/** Used to start a plugin activity for result. */
	@Override
	public void startActivityForResult(final CordovaPlugin command, final Intent intent, final int requestCode) {
		// The callback is set before launching so the result can be delivered to this plugin.
		setActivityResultCallback(command);
		try {
			_dpsActivity.startActivityForResult(this, intent, requestCode, null);
		} catch (final RuntimeException e) { // E.g.: ActivityNotFoundException
			// Cleared on failure so a later result is not delivered to a plugin whose launch never
			// happened.
			activityResultCallback = null;
			throw e;
		}
	}

	/** Called by a plugin when it needs access to a system permission (at runtime). */
	@Override
	public void requestPermission(final CordovaPlugin plugin, final int requestCode, final String permission) {
		String[] permissions = { permission };
		requestPermissions(plugin, requestCode, permissions);
	}

	/** Called by a plugin when it needs access to a series of system permissions (at runtime). */
	@Override
	public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions) {
		// Only one permission callback is held; a second request before the first result replaces
		// it.
		this.permissionResultCallback = plugin;
		_dpsActivity.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Always returns null, so messages sent through this interface get no reply from it.
	 */
	@Override
	public Object onMessage(final String id, final Object data) {
		return null;
	}
}
