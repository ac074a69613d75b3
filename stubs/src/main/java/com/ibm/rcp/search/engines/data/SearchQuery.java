/* Stand-in for part of IBM Notes: what the search bar asks an engine for. */
package com.ibm.rcp.search.engines.data;

public class SearchQuery {

	private final String text;
	private final String locationID;
	private String sortKey;
	private final int firstRequestedResult;

	public SearchQuery(String text, String locationID, String sortKey, int firstRequestedResult) {
		this.text = text;
		this.locationID = locationID;
		this.sortKey = sortKey;
		this.firstRequestedResult = firstRequestedResult;
	}

	public String getText() {
		return text;
	}

	public String getLocationID() {
		return locationID;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public int getFirstRequestedResult() {
		return firstRequestedResult;
	}
}
