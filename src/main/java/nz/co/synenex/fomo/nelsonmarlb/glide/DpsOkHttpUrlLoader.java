/*
 * Plugs a GlideUrl-to-InputStream loader into Glide: the nested Factory creates the loader, and
 * the loader passes each request's URL to a DpsOkHttpFetcher, which produces the stream.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Loads plain GlideUrls over OkHttp; the width and height arguments are ignored.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // Each request gets a new fetcher, and the loader itself holds no fields, so one loader
        // instance can serve any number of models.
        return new DpsOkHttpFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Each call returns a new loader with no state; the context and the other factories
            // are not used.
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
