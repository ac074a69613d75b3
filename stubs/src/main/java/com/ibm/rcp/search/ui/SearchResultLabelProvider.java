/* Stand-in for part of IBM Notes: the search bar's default way to show a hit.
 * Properties: -2 title, -1 description, -19 author, -9 date, -11 the URL;
 * Integer.MIN_VALUE+2 an icon, +3 a space, +1 a new line. */
package com.ibm.rcp.search.ui;

import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.siapi.search.Result;

import java.text.DateFormat;

import org.eclipse.swt.graphics.Image;

public class SearchResultLabelProvider {

	public int[] getDisplayProperties() {
		return new int[] { -2, -1 };
	}

	public String getDisplayValue(Result result, int property) {
		switch (property) {
		case -2:
			return result.getProperty(SearchResult.TITLE);
		case -1:
			return result.getProperty(SearchResult.DESCRIPTION);
		case -19:
			return result.getProperty(SearchResult.AUTHOR);
		case -9:
			return DateFormat.getDateTimeInstance().format(result.getDate());
		case -11:
			return result.getProperty(SearchResult.URL);
		default:
			return null;
		}
	}

	public String getDisplayStyle(Result result, int property) {
		return null;
	}

	public Image getDisplayImage(Result result) {
		return null;
	}
}
