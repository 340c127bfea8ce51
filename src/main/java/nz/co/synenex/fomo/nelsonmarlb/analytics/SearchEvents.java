/*
 * Tracks search execution and result views, remembering the last term and result element between
 * calls so a new search can be reported as refining the previous one. The current term lives in
 * SearchMetrics via setSearchTerm; CollectionEvents reads it and clears it when a non-search
 * collection opens.
 */
package nz.co.synenex.fomo.nelsonmarlb.analytics;

import com.google.common.base.Strings;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.CollectionMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.ReferralMetrics;
import nz.co.synenex.fomo.nelsonmarlb.analytics.metrics.SearchMetrics;
import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

@Singleton
public class SearchEvents {

	/**
	 * Term of the previous search; null or empty means there is nothing to refine.
	 */
	private String _cachedSearchTerm = null;
	/**
	 * Compared by reference so the same result element is not reported twice.
	 */
	private CollectionElement _cachedContentElement = null;
	private SearchMetrics _searchMetrics;

	@Inject
	ReferralMetrics _referralMetrics;
	@Inject
	AnalyticsTracker _tracker;

	@Inject
	public SearchEvents() {
		_searchMetrics = new SearchMetrics();
	}

	public void trackSearchExecution(CollectionElement collectionElement) {
		_searchMetrics.resetSearchPosition();
		_searchMetrics.resetSearchResultCount();
		final CollectionMetrics collectionMetrics = new CollectionMetrics(
				collectionElement);
		// Example: searching "boats" then "red boats", the second execution reports refining
		// "boats" and caches "red boats".
		if (!Strings.isNullOrEmpty(_cachedSearchTerm)) {
			collectionMetrics.setSearchCollectionMetrics(_cachedSearchTerm);
			_searchMetrics.setData("refining", _cachedSearchTerm);
		}
		_cachedSearchTerm = _searchMetrics.getSearchTerm();
		_referralMetrics.setSerchTerm(_searchMetrics.getSearchTerm());
		_tracker.trackAction("SearchExecution", _searchMetrics.getMapForObject(),
				collectionMetrics.getMapForObject());
	}

	public void trackSearchViewResults(CollectionElement collectionElement,
			int childCount) {
		// getCollection must be non-null. Each new result element is tracked once, and refining is
		// set only when the term changed since the cached one.
		if (collectionElement.getCollection().isSearch()
				&& _cachedContentElement != collectionElement) {
			if (!Objects.equals(_cachedSearchTerm,
					_searchMetrics.getSearchTerm())) {
				_searchMetrics.setData("refining", _cachedSearchTerm);
				_cachedSearchTerm = _searchMetrics.getSearchTerm();
			}
			_cachedContentElement = collectionElement;
			_searchMetrics.setSearchResultCount(childCount);
			_searchMetrics.resetSearchPosition();
			_tracker.trackState("SearchResultsView",
					_searchMetrics.getPageName(), _searchMetrics.getMapForObject());
		}

	}

	public void trackEmptySearchViewResults() {
		_searchMetrics.resetSearchPosition();
		_searchMetrics.setSearchResultCount(0);
		_tracker.trackState("SearchResultsView", _searchMetrics.getPageName(),
				_searchMetrics.getMapForObject());
	}

	public void setSearchTerm(String queryText) {
		// Null or empty queries are ignored, so the previous term stays in effect.
		if (!Strings.isNullOrEmpty(queryText)) {
			_searchMetrics.setSearchTerm(queryText);
		}
	}

	public String getSearchTerm() {
		return _searchMetrics.getSearchTerm();
	}

	public void resetCachedContentElement() {
		_cachedContentElement = null;
	}

	public void clearSearchMetrics() {
		_searchMetrics.clearMetrics();
		_cachedSearchTerm = null;
	}

}
