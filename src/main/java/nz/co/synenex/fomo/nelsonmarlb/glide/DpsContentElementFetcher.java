/*
 * Glide data fetcher for DpsGlideUrl thumbnails. loadData derives a file name from the url's cache
 * key, looks for that file in a pinned collection's root folder, retries with the original url's
 * key, and otherwise delegates to a DpsOkHttpFetcher. Whichever stream or fetcher it opens is kept
 * in a field so cleanup can close it once Glide is finished.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;

/**
 * Fetcher that gets bytes from a pinned collection's storage. If no pinned file is found,
 * the data is fetched over the network.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    private final DpsGlideUrl _url;
    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;

    public DpsContentElementFetcher(DpsGlideUrl url) {
        _url = url;
        // Injection in the constructor makes _safeKeyGenerator available before loadData runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // Pinned files are looked up by the safe key of the cache key combined with an empty
        // signature.
        DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
        ContentElement contentElement = _url.getContentElement();
        FilteredCollection parentCollection = _url.getParentCollection();
        FilteredCollection pinCollection = null;

        // The parent collection wins; the element itself is used only when there is no parent and
        // it is a collection.
        if (parentCollection != null) {
            pinCollection = parentCollection;
        } else if (contentElement instanceof FilteredCollection) {
            pinCollection = (FilteredCollection) contentElement;
        }

        if(pinCollection != null) {
            File result = loadFromPinnedStorage(pinCollection, safeKey);
            // The second lookup happens only when the url carries an original url.
            if (result == null && _url.getOriginalCacheKey() != null) {
                // Try again with the cache key based on the original thumbnail url
                DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                result = loadFromPinnedStorage(pinCollection, origSafeKey);
            }
            if (result != null) {
                DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
                _fileInputStream = new FileInputStream(result);
                return _fileInputStream;
            }
        } else {
            // Without a collection, pinned storage is skipped and the network fetch below is used.
            DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", contentElement.getId());
        }

        // Reached when no collection is known or neither pinned file exists.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);

        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        // Both fields are reset to null, so calling cleanup twice is harmless.
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (IOException e) {
                // just ignore
            }
            _fileInputStream = null;
        }
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // The id is the cache key of the downsampled url.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {

    }

    private File loadFromPinnedStorage(FilteredCollection pinCollection, String fileName) {
        // Returns the file in the collection's root folder, or null if it does not exist.
        File result = new File(pinCollection.getRoot(), fileName);
        if (!result.exists()) {
            result = null;
        }
        return result;
    }
}
