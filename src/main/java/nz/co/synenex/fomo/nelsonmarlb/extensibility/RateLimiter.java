package nz.co.synenex.fomo.nelsonmarlb.extensibility;

import android.support.v4.util.CircularArray;

/**
 * A basic rate limiter.
 */
public class RateLimiter
{
    /**
     * Newest call times are at the front and the oldest at the back. It holds at most _limit
     * entries.
     */
    public final CircularArray<Long> _timestamps = new CircularArray<>();
    public final int _limit;
    public final int _timespan;

    /**
     * Constructor.
     *
     * @param limit the maximum number of calls in the given timespan.
     * @param timespan the timespan, in seconds, for which the given limit applies.
     */
    public RateLimiter(int limit, int timespan)
    {
        _limit = limit;
        _timespan = timespan;
    }

    /**
     * Returns true if the rate limit has been exceeded.
     */
    public boolean isLimited()
    {
        // nanoTime is monotonic, so changes to the wall clock do not reset or extend the window.
        long currentTime = System.nanoTime();

        if ((_timestamps.size() >= _limit)) {
            long oldestTime = _timestamps.getLast();
            // The timespan is widened to long before multiplying, so 60 s becomes 60000000000 ns
            // without int overflow. With limit 60 and timespan 60, a 61st call less than 60 s
            // after the oldest recorded one is refused and not recorded.
            if ((currentTime - oldestTime) < _timespan * 1000000000L) {
                return true;
            }
            _timestamps.popLast();
        }

        _timestamps.addFirst(currentTime);

        return false;
    }
}
