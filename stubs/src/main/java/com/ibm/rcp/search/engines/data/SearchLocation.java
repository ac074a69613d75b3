/* Stand-in for part of IBM Notes: a place a search engine can search. */
package com.ibm.rcp.search.engines.data;

public class SearchLocation {

	private final String id;
	private final String name;

	public SearchLocation(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
