package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import nz.co.synenex.fomo.nelsonmarlb.ViewerExceptionCode;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.DistributionException;

/**
 * ExceptionUtils is a singleton facilitating operation related with managing exceptions
 * within the system.
 *
 */
@Singleton
public class ExceptionUtils {

	/**
	 * Type of failures installation of products can occur.
	 */
	public static enum DownloadFailureType {
		NETWORK,
		FULL_DISK,
		AUTHENTICATION,
		OTHER
	}
	
	private final NetworkUtils _networkUtils;
	private final FileUtils _fileUtils;
	
	/**
	 * Creates a new ExceptionUtils object using the passed IoC providers
	 * 
	 * @param networkUtils The network utilities
	 * @param fileUtils The file utilities
	 */
	@Inject
	public ExceptionUtils(final NetworkUtils networkUtils, final FileUtils fileUtils) {
		_networkUtils = networkUtils;
		_fileUtils = fileUtils;
	}
	
	/**
	 * Utility method to wrap IOExceptions within a DistributionException after attempting to determine the cause.
	 * 
	 * @param e The IOException to wrap
	 * @return The wrapped IOException
	 */
	public DistributionException convertIOException(final IOException e) {
		
		DistributionException de;
		
		// The exception type is checked first, because these types mean a network failure whatever
		// the current connection state.
		if (e instanceof SocketException ||
				e instanceof UnknownHostException ||
				e instanceof InterruptedIOException ||
				e instanceof SSLException) {
			de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
		} else if (!_networkUtils.isOnline()) {
			de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
		} else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
			de = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
		} else {
			de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
		}
		
		return de;
	}

	/**
	 * Utility method to determine the type of failure the installation of a product has entered. 
	 * 
	 * @param throwable throwable instance to be analyzed
	 * @return the type of failure the installation has attained
	 */
	public DownloadFailureType getDownloadFailureType(final Throwable throwable) {
		// Anything that is not a DistributionException, including null, gives OTHER.
		DownloadFailureType result = DownloadFailureType.OTHER;

		if (throwable instanceof DistributionException) {
			DistributionException de = (DistributionException) throwable;
			ViewerExceptionCode errorCode = de.getErrorCode();
			if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				result = DownloadFailureType.NETWORK;
			} else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
				result = DownloadFailureType.FULL_DISK;
			} else {
				// The HTTP status is consulted only for error codes other than network and disk.
				// Codes set to -1 by convertIOException therefore map to OTHER.
				int responseCode = de.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					result = DownloadFailureType.AUTHENTICATION;
				}
			}
		} 
		
		return result;
	}
}
