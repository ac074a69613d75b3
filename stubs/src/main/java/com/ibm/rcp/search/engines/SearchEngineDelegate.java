/* Stand-in for part of IBM Notes: an engine of the client's search bar. */
package com.ibm.rcp.search.engines;

import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResultPage;

public interface SearchEngineDelegate {

	SearchLocation[] getLocations();

	SearchSortOption[] getSortOptions();

	SearchResultPage search(SearchQuery query);

	void setData(String data);
}
