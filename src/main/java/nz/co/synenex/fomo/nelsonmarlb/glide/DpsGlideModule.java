/*
 * Configures Glide at startup: default decode format, a disk cache in a "DpsDiskCache" folder
 * under the external cache dir or the internal one, and loaders for two model types. Plain
 * GlideUrl goes to the OkHttp loader, while DpsGlideUrl goes to the content element loader, which
 * tries pinned storage before the network.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;

public class DpsGlideModule implements GlideModule{
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // Put the thumbs in the external cache dir. This dir may be null so fall back on
                // the app's internal cache dir.
                File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = MainApplication.getAppContext().getCacheDir();
                }

                File cacheLocation = new File(cacheDir, "DpsDiskCache");
                // mkdirs' result is ignored, so an existing folder is accepted.
                cacheLocation.mkdirs();
                // The size argument works out to 262,144,000 bytes, that is 250 MiB.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 250 * 1024 * 1024);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide picks a loader by the model's class, so the DpsGlideUrl subclass gets its own
        // registration.
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
