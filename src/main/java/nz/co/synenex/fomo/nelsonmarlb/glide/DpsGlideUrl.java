/*
 * GlideUrl whose cache key and network address come from the downsampled url, while also carrying
 * the content element, parent collection and original url. The fetcher uses these extras to find a
 * pinned thumbnail file before falling back to the network.
 */
package nz.co.synenex.fomo.nelsonmarlb.glide;

import com.bumptech.glide.load.model.GlideUrl;

import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.FilteredCollection;

public class DpsGlideUrl extends GlideUrl {
    private final ContentElement _contentElement;
    private final FilteredCollection _parentCollection;
    private final String _originalUrl;
    private final String _downSampledUrl;

    public DpsGlideUrl(ContentElement contentElement, FilteredCollection parentCollection, String downSampledUrl, String originalUrl) {
        // Passing the downsampled url to super makes getCacheKey derive from it.
        super(downSampledUrl);
        this._contentElement = contentElement;
        this._parentCollection = parentCollection;
        this._originalUrl = originalUrl;
        this._downSampledUrl = downSampledUrl;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    public FilteredCollection getParentCollection() {
        return _parentCollection;
    }

    public String getOriginalCacheKey() {
        // Stays null when no original url was given, which tells the fetcher to skip its second
        // pinned lookup.
        String cacheKey = null;
        if (_originalUrl != null) {
            GlideUrl origGlideUrl = new GlideUrl(_originalUrl);
            cacheKey = origGlideUrl.getCacheKey();
        }
        return cacheKey;
    }

    /**
     * Returns the downsampled url passed to the constructor, so the network fetch uses it.
     */
    @Override
    public String toStringUrl() {
        return _downSampledUrl;
    }
}
