/*
 * Sums the latest byte count reported for each file and compares it against a fixed total.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress {
	private long _bytesDownloaded = 0;
	private final long _totalBytes;
	private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();

	public FileListDownloadProgress(long totalBytes) {
		_totalBytes = totalBytes;
	}

	@Override
	public long getMaxProgress() {
		return _totalBytes;
	}

	public void setBytesDownloaded(File file, long bytes) {
		// Adds only the change since the last report for this file. Reports of 100 then 250 for
		// one file add 100 and then 150, for 250 in total.
		Long prev = _bytesDownloadedMap.put(file, bytes);
		long prevBytes = prev == null ? 0 : prev.longValue();
		_bytesDownloaded += bytes - prevBytes;
	}

	@Override
	public long getCurrentProgress() {
		return _bytesDownloaded;
	}

	@Override
	public double getProgressPercent() {
		// Returns a fraction rather than a percentage, for example 250 / 1000 = 0.25. A total of
		// zero gives NaN or infinity.
		return (double) _bytesDownloaded / _totalBytes;
	}
}
