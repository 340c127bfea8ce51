/*
 * Glide model loader that turns each DpsGlideUrl into a new DpsContentElementFetcher, ignoring the
 * requested width and height. Its Factory builds a loader with no state, so teardown has nothing
 * to release.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        return new DpsContentElementFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
