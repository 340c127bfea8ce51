/*
 * Loads an image for Glide and hands back the response stream. The constructor injects the OkHttp
 * client from the application graph, so the graph must exist before a fetcher is made. loadData
 * keeps the call in a volatile field so that cancel, which may run on another thread, can abort
 * it. The response body stays open until cleanup closes it.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches an image for Glide over the app's OkHttp client, with the url's headers.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    @Inject
    OkHttpClient _client;

    private final GlideUrl _url;
    private volatile Call _call = null;
    private ResponseBody _responseBody = null;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Throws an IOException for a response that is not a success, so Glide reports the load failed.
     */
    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(_url.toStringUrl());
        // Every header set on the GlideUrl is copied onto the request.
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        // The call is stored before execute blocks, so cancel can reach a request that is still in
        // flight.
        _call = _client.newCall(requestBuilder.build());
        Response response = _call.execute();
        _responseBody = response.body();
        if (!response.isSuccessful() || _responseBody == null) {
            // Closes the failed response's body before throwing, because no stream is returned for
            // Glide to clean up.
            cleanup();
            throw new IOException("Request failed with code " + response.code() + ": " + _url.toStringUrl());
        }
        // The stream reads from _responseBody, so cleanup must not run until Glide has finished
        // reading it.
        return _responseBody.byteStream();
    }

    @Override
    public void cleanup() {
        if (_responseBody != null) {
            _responseBody.close();
            _responseBody = null;
        }
    }

    @Override
    public String getId() {
        // Glide uses the URL's cache key as the id for this fetch.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and the cancel use the same call.
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
