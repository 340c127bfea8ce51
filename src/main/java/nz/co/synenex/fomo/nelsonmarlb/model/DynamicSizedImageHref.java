package nz.co.synenex.fomo.nelsonmarlb.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;

/**
 * An image link with down-sampled variants: the default href and, keyed by the pixel size of
 * the larger side, smaller renditions of the same image. Stored serialized in a column.
 */
public class DynamicSizedImageHref implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _defaultHref;
	/**
	 * Size of the larger side in pixels to href, smallest first; null when the link has none.
	 */
	private final TreeMap<Integer, String> _downSamples;

	public DynamicSizedImageHref(LinkDescriptor link) {
		_defaultHref = link.href;
		// A TreeMap keeps sizes ascending so ceilingEntry finds the next size up.
		_downSamples = (link.downSamplesDescriptor == null || link.downSamplesDescriptor.downSamples == null)
				? null : new TreeMap<Integer, String>(link.downSamplesDescriptor.downSamples);
	}

	public String getDefaultHref() {
		return _defaultHref;
	}

	/**
	 * The smallest rendition at least as large as the view's larger side scaled by percent (100
	 * is full size); the default href when there is none that large or the size is unknown.
	 */
	public String getHrefForSize(int width, int height, double percent) {
		// Rounded up so the rendition is never smaller than needed: 333x100 at 50% gives 166.5, so
		// 167.
		int size = (int) Math.ceil(Math.max(width, height) * percent / 100d);
		// A zero or negative size, as from a view not yet measured, gives the default.
		if (_downSamples == null || size <= 0) {
			return _defaultHref;
		}
		// With sizes 128, 256 and 512, size 167 picks 256; size 600 finds none and falls back to
		// the default.
		Map.Entry<Integer, String> entry = _downSamples.ceilingEntry(size);
		return entry == null ? _defaultHref : entry.getValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DynamicSizedImageHref)) {
			return false;
		}
		DynamicSizedImageHref other = (DynamicSizedImageHref) o;
		return (_defaultHref == null ? other._defaultHref == null : _defaultHref.equals(other._defaultHref))
				&& (_downSamples == null ? other._downSamples == null : _downSamples.equals(other._downSamples));
	}

	@Override
	public int hashCode() {
		// Only the default href is hashed; objects that are equal always share it.
		return _defaultHref == null ? 0 : _defaultHref.hashCode();
	}

	@Override
	public String toString() {
		return _defaultHref;
	}
}
