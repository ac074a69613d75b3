/* Stand-in for part of IBM Notes: a search engine's hit, its fields held as properties. */
package com.ibm.rcp.search.engines.results;

import com.ibm.siapi.search.Result;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SearchResult implements Result {

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String URL = "url";
	public static final String AUTHOR = "author";

	private final Map<String, String> properties = new HashMap<String, String>();
	private final Date date;
	private float score;

	public SearchResult(String id, String title, String description, String url, Date date, String author) {
		properties.put("id", id);
		properties.put(TITLE, title);
		properties.put(DESCRIPTION, description);
		properties.put(URL, url);
		properties.put(AUTHOR, author);
		this.date = date;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public Date getDate() {
		return date;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}
}
