/* Stand-in for part of IBM Notes: one hit of a search. */
package com.ibm.siapi.search;

import java.util.Date;

public interface Result {

	String getProperty(String name);

	Date getDate();
}
