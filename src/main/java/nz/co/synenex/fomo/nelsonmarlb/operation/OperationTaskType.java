/*
 * Lists the operation types, each with a throttle window in nanoseconds, an enabled flag, a
 * low-priority flag and whether failed operations are kept for retry; constructor arguments come
 * in that order.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation;

import java.util.concurrent.TimeUnit;

/**
 * Enum defining the various operations that can be executed.
 */
public enum OperationTaskType {
    /**
     * A throttled type blocks a repeat request for a key until this long after its last start;
     * DYNAMIC_BANNER_DOWNLOAD has 0, so it is never throttled, and it is the only type that
     * retries failures.
     */
    CARD_PREFETCH(TimeUnit.SECONDS.toNanos(70), true, true, false),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(TimeUnit.SECONDS.toNanos(10), true, true, false),
    SHARED_RESOURCE_UPDATE_CHECK(TimeUnit.SECONDS.toNanos(30), true, true, false),
    DYNAMIC_BANNER_DOWNLOAD(0, true, false, true);

    private final boolean _isLowPriority;
    private final boolean _isEnabled;
    private final boolean _isRetryNonTerminalFailuresEnabled;
    private volatile long _throttleDurationNs;

    OperationTaskType(long throttleDurationNs, boolean isEnabled, boolean isLowPriority, boolean isRetryNonTerminalFailuresEnabled) {
        _throttleDurationNs = throttleDurationNs;
        _isEnabled = isEnabled;
        _isLowPriority = isLowPriority;
        _isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean isLowPriority() {
        return _isLowPriority;
    }

    public boolean isRetryNonTerminalFailuresEnabled() {
        return _isRetryNonTerminalFailuresEnabled;
    }

    public long getThrottleDurationNs() {
        return _throttleDurationNs;
    }
}
