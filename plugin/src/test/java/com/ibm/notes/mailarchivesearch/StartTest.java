/*
 * Runs one search over a mail file holding one matching memo and one other memo, and checks the
 * engine's listing printed before the query and that only the matching memo comes back.
 */
package com.ibm.notes.mailarchivesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void startPrintsTheEngineAndTheMatchingMemo() throws Exception {
		NotesClient client = new NotesClient().write(NotesClient.MAIL + "A1.properties",
				"Subject=Budget 2027", "From=CN=Jane Smith/O=Acme", "Body=the budget draft", "DeliveredDate=2026-11-02 09:15");
		client.write(NotesClient.MAIL + "A2.properties", "Subject=Lunch", "From=CN=Bob Lee/O=Acme", "Body=at noon");
		String printed = client.search("budget");
		// Locations and sort options are printed as id: name, with (default) after the default
		// sort.
		assertTrue(printed, printed.contains("location 3: Sender\nsort relevance: Relevance (default)\nsort date: Date\n"));
		assertEquals(Arrays.asList("Budget 2027"), NotesClient.values(printed, "-2"));
	}
}
