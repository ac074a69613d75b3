/* Stand-in for part of IBM Notes: the hits an engine hands back to the search bar. */
package com.ibm.rcp.search.engines.results;

import java.util.ArrayList;
import java.util.List;

public class SearchResultPage {

	private final List<SearchResult> results = new ArrayList<SearchResult>();
	private int totalCount;

	public void add(SearchResult result) {
		results.add(result);
	}

	public void setResultCounts(int total, int available) {
		totalCount = total;
	}

	public List<SearchResult> getResults() {
		return results;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
