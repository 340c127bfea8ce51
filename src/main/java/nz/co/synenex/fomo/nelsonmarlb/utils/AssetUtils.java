/*
 * Keeps the Android Context passed by the injector in a private field; the class declares no
 * methods.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
	
	private Context _context;
	
	@Inject
	public AssetUtils(Context context) {
		_context = context;
	}
	
}
