/*
 * Holds the plug-in's translated strings as public static fields, which the static initializer
 * fills from the messages bundle by matching each key to the field of the same name.
 */
package com.ibm.notes.mailarchivesearch;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings
 *
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.notes.mailarchivesearch.messages"; //$NON-NLS-1$

	public static String SearchEngine_1;

	public static String SearchEngine_10;

	public static String SearchEngine_2;

	public static String SearchEngine_3;

	public static String SearchEngine_4;

	public static String SearchSortOption_1;

	public static String SearchSortOption_2;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
