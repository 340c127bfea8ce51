package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.IOException;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor of performance builds: logs each request that goes on the wire with its
 * response code, size and time, and hands it to PerformanceLogger's network log.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final long start = System.nanoTime();
        final Response response = chain.proceed(request);
        // nanoTime is monotonic. Dividing by 1,000,000 truncates to whole milliseconds, e.g.
        // 2,500,000 ns gives 2 ms.
        final long durationMs = (System.nanoTime() - start) / 1000000L;
        // This is -1 when there is no body or its length is unknown.
        final long contentLength = response.body() != null ? response.body().contentLength() : -1;

        DpsLog.i(DpsLogCategory.PERFORMANCE, "%s %s -> %d (%d bytes) in %d ms", request.method(), request.url(),
                response.code(), contentLength, durationMs);
        PerformanceLogger.networkRequest(request.method(), request.url().toString(), response.code(), contentLength, durationMs);
        return response;
    }
}
