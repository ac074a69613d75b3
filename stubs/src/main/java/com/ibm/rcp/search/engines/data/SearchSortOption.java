/* Stand-in for part of IBM Notes: an order a search engine can sort its results in. */
package com.ibm.rcp.search.engines.data;

public class SearchSortOption {

	private final String id;
	private final String name;
	private final boolean isDefault;

	public SearchSortOption(String id, String name, boolean isDefault) {
		this.id = id;
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
