/*
 * Decides once per process whether the app is signed for development and caches the answer in a
 * static Boolean. A package with no signatures counts as development. Otherwise each signature is
 * checked against a fixed hash value and then parsed as an X.509 certificate, whose subject is
 * compared with the Android debug subject. Any match gives true, no match gives false, and a
 * missing package gives false.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
	private final static X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US");
	private static Boolean _isDevelopmentBuild = null;

	public static boolean isDevelopmentBuild(Context context) {
		// The cached answer is computed on the first call and then returned as is, since the
		// static field is only ever set to a non-null value.
		if (_isDevelopmentBuild == null) {
			try {
				PackageManager packageManager = context.getPackageManager();

				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

				Signature[] signatures = packageInfo.signatures;

				if (signatures == null || signatures.length == 0) {
					_isDevelopmentBuild = true;
				}
				else {
					for (Signature sig : signatures) {
						int deSig = sig.hashCode();
						
						if (deSig == 348984625) {
							_isDevelopmentBuild = true;
							break;
						}
					
						try {
							CertificateFactory cf = CertificateFactory
							.getInstance("X.509");

							Certificate cert = cf
							.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

							X509Certificate x509Cert = (X509Certificate)cert;

							X500Principal subject = x509Cert.getSubjectX500Principal();

							if (subject.equals(DEBUG_DN)) {
								_isDevelopmentBuild = true;
								break;
							}

						} catch (CertificateException e) {
							// unreadable certificate, try the next signature
						}
					}
					
					// Reached when the loop ends without a match, including when every certificate
					// was unreadable; setting false here lets later calls skip the lookup.
					if (_isDevelopmentBuild == null) {
						_isDevelopmentBuild = false;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				_isDevelopmentBuild = false;
			}
		}
				

		return _isDevelopmentBuild;
	}
}
