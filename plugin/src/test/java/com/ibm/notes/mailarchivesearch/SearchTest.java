/*
 * Runs the client on written data folders and checks what it finds and how it shows each hit:
 * which archives are searched, which fields each location matches in indexed and unindexed
 * databases, auto-indexing, the managed limit on hits, cut fields, dates, date order and icons.
 * The lines read back are -2 for the title, -12 for the database, -1 for the description, -9 for
 * the date and -19 for the author, as the styles checked in the icons test show. The last test
 * starts the framework in this JVM to read a default preference.
 */
package com.ibm.notes.mailarchivesearch;

import static com.ibm.notes.mailarchivesearch.NotesClient.MAIL;
import static com.ibm.notes.mailarchivesearch.NotesClient.NO_INDEXING;
import static com.ibm.notes.mailarchivesearch.NotesClient.sorted;
import static com.ibm.notes.mailarchivesearch.NotesClient.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.branding.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class SearchTest {

	private static final String JANE = "From=CN=Jane Smith/O=Acme";

	@Test
	public void searchesTheEnabledArchivesBesideTheMailFile() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING).archives("archive\\a_jdoe.nsf", "archive\\b_jdoe.nsf");
		// This replaces the c1 profile that archives wrote with a disabled one; the doubled
		// backslash loads as one, so the path is the same as the one archives gives.
		client.write(MAIL + "profile.c1.properties", "ArchivePath=archive\\\\b_jdoe.nsf", "EnabledForArchiveSearch=0");
		client.write(MAIL + "M1.properties", "Subject=Budget", JANE, "Body=the budget");
		client.write("local/archive/a_jdoe.nsf/A1.properties", "Subject=Old budget", JANE, "Body=a budget");
		client.write("local/archive/b_jdoe.nsf/B1.properties", "Subject=Hidden budget", JANE, "Body=a budget");
		String printed = client.search("budget");
		assertEquals(Arrays.asList("Budget", "Old budget"), sorted(values(printed, "-2")));
		// The mail file's hit reports null as its database, the archive's hit its bracketed name,
		// and b's hit is missing.
		assertEquals(Arrays.asList("  [ Archive a_jdoe ]", "null"), sorted(values(printed, "-12")));
	}

	@Test
	public void indexedDatabasesAndTheOthersMatchWhatEachLocationNames() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING).archives("archive\\a_jdoe.nsf");
		// Only the mail file has a full-text index, so each query below runs over one indexed and
		// one unindexed database that hold the same three documents.
		client.write(MAIL + "database.properties", "FTIndexed=true");
		for (String db : new String[] { MAIL, "local/archive/a_jdoe.nsf/" }) {
			client.write(db + "S.properties", "Subject=kiwi order", JANE, "Body=see list");
			client.write(db + "B.properties", "Subject=Body", JANE, "Body=a kiwi");
			client.write(db + "F.properties", "Subject=From", "From=CN=kiwi Farm/O=Acme", "Body=hi");
		}
		client.write("local/archive/a_jdoe.nsf/Q.properties", "Subject=Quote", JANE, "Body=say \"hi\\\\\" now");
		// Each query is text, tab, location id: 0 matches any field, giving both copies of all
		// three documents; 1 matches only the body, 2 only the subject and 3 only the sender.
		assertEquals(Arrays.asList("Body", "Body", "From", "From", "kiwi order", "kiwi order"), sorted(values(client.next("kiwi\t0"), "-2")));
		assertEquals(Arrays.asList("Body", "Body"), values(client.next("kiwi\t1"), "-2"));
		assertEquals(Arrays.asList("kiwi order", "kiwi order"), values(client.next("kiwi\t2"), "-2"));
		assertEquals(Arrays.asList("From", "From"), values(client.next("kiwi\t3"), "-2"));
		// Once the properties are loaded, the query text with its quote marks and backslash is
		// what Q's body holds, and only the unindexed archive has Q.
		assertEquals(Arrays.asList("Quote"), values(client.next("\"hi\\\"\t1"), "-2"));
	}

	@Test
	public void autoIndexingIndexesLocalDatabasesWithDocuments() throws Exception {
		// Without NO_INDEXING, auto-indexing is on.
		NotesClient client = new NotesClient().archives("archive\\a_jdoe.nsf", "archive\\empty.nsf");
		client.write(MAIL + "M1.properties", "Subject=Budget", JANE, "Body=the budget");
		client.write("local/archive/a_jdoe.nsf/database.properties", "FTIndexed=true", "LastFTIndexed=1000");
		client.write("local/archive/a_jdoe.nsf/A1.properties", "Subject=Old", JANE, "Body=old");
		Files.createDirectories(client.data.resolve("local/archive/empty.nsf"));
		client.search("budget");
		// The unindexed mail file gets an index, a_jdoe's index is rebuilt so its LastFTIndexed
		// moves on from 1000, and the empty archive gets no database.properties at all.
		assertTrue(Files.readString(client.data.resolve(MAIL + "database.properties")).contains("FTIndexed=true"));
		assertFalse(Files.readString(client.data.resolve("local/archive/a_jdoe.nsf/database.properties")).contains("LastFTIndexed=1000"));
		assertFalse(Files.exists(client.data.resolve("local/archive/empty.nsf/database.properties")));
	}

	@Test
	public void managedSettingsBoundTheHitsAndTurnAutoIndexingOff() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING, "com.ibm.notes.desktopsets/AMAA_SEARCH_MAX_RESULTS=2");
		client.write(MAIL + "database.properties", "FTIndexed=true");
		// Three, One and Two hold the word three, one and two times, so with at most two hits One
		// drops out.
		client.write(MAIL + "K1.properties", "Subject=Three", JANE, "Body=kiwi kiwi kiwi");
		client.write(MAIL + "K2.properties", "Subject=One", JANE, "Body=kiwi");
		client.write(MAIL + "K3.properties", "Subject=Two", JANE, "Body=kiwi kiwi");
		// the two best hits, best first
		assertEquals(Arrays.asList("Three", "Two"), values(client.search("kiwi"), "-2"));
		// The file is left as its single line, so AMAA_SEARCH_AUTO_INDEXING=0 kept the client from
		// indexing.
		assertEquals(Arrays.asList("FTIndexed=true"), Files.readAllLines(client.data.resolve(MAIL + "database.properties")));
	}

	@Test
	public void hitsShowTheirFieldsCutAndTheirDates() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING).archives("archive\\a_jdoe.nsf");
		client.write(MAIL + "D1.properties", "Subject=" + "s".repeat(120), JANE, "Body=budget",
				"DeliveredDate=2026-03-01 10:00", "PostedDate=2026-01-01 10:00");
		// The file holds \n escapes, which Properties loads as two newlines after budget.
		client.write(MAIL + "D2.properties", "Subject=Plan", JANE, "Body=budget\\n\\nsecond " + "y".repeat(240), "PostedDate=2026-02-01 10:00");
		client.write(MAIL + "D3.properties", "Subject=Notes", JANE, "Body=budget");
		client.write(MAIL + "D4.properties", "Subject=No author", "Body=budget");
		// D3 has no date fields, so the file's modified time, set here to Jan 15, gives its date.
		Files.setLastModifiedTime(client.data.resolve(MAIL + "D3.properties"),
				FileTime.fromMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-15 10:00").getTime()));
		client.write("local/archive/a_jdoe.nsf/A1.properties", "Subject=" + "t".repeat(120), JANE, "Body=budget", "DeliveredDate=2025-12-01 09:00");
		// Location 0 with sort key date lists the newest hits first.
		String printed = client.search("budget", "0", "date");
		// Mail subjects are cut to 100 characters plus ..., the archive's to 80; D4, which has no
		// From, is not among the hits.
		assertEquals(Arrays.asList("s".repeat(100) + "...", "Plan", "Notes", "t".repeat(80) + "..."), values(printed, "-2"));
		// D1 shows its DeliveredDate, not its earlier PostedDate, and D2 shows the PostedDate,
		// which is the only date it has.
		assertEquals(Arrays.asList("Mar 01, 2026  10.00 AM", "Feb 01, 2026  10.00 AM", "Jan 15, 2026  10.00 AM", "Dec 01, 2025  09.00 AM"),
				values(printed, "-9"));
		// The newlines collapse to one space and the text is cut after 199 characters, 14 for
		// "budget second " plus 185 y, before the "...".
		assertEquals("budget second " + "y".repeat(185) + "...", values(printed, "-1").get(1));
		// The author is the common name taken from From.
		assertEquals("Jane Smith", values(printed, "-19").get(0));
	}

	@Test
	public void hitsOfTheSameDateStillSortNewestFirst() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING, "com.ibm.notes.desktopsets/AMAA_SEARCH_MAX_RESULTS=90");
		for (int i = 0; i < 90; i++) {
			// Subject i % 3 goes with month 1 + i % 3, so 30 hits share each date and the subjects
			// in reverse order are newest first; a limit of 90 keeps every hit.
			client.write(MAIL + "S" + i + ".properties", "Subject=" + i % 3, JANE, "Body=budget", "DeliveredDate=2026-0" + (1 + i % 3) + "-01 10:00");
		}
		List<String> subjects = values(client.search("budget", "0", "date"), "-2");
		List<String> newestFirst = new ArrayList<String>(subjects);
		newestFirst.sort(Collections.reverseOrder());
		assertEquals(90, subjects.size());
		assertEquals(newestFirst, subjects);
	}

	@Test
	public void hitsShowTheirStylesArchiveNameAndIcons() throws Exception {
		NotesClient client = new NotesClient(NO_INDEXING).archives("archive\\a_jdoe.nsf");
		client.write(MAIL + "M1.properties", "Subject=budget", JANE, "DeliveredDate=2026-03-01 10:00");
		client.write("local/archive/a_jdoe.nsf/A1.properties", "Subject=Old", JANE, "Body=budget", "$FILE=a.xlsx", "DeliveredDate=2025-03-01 10:00");
		String printed = client.search("budget", "0", "date");
		assertTrue(printed, printed.contains("  -2 searchResultTitle2: Old\n  -12 searchResultDB:   [ Archive a_jdoe ]\n"));
		assertTrue(printed, printed.contains("  -1 searchResultDescription2: budget\n"));
		assertTrue(printed, printed.contains("  -19 searchResultAuthor2: Jane Smith\n"));
		// mail icon, no description, blank, no attachment; archive icon, blank, blank, attachment
		assertEquals(Arrays.asList("#1", "none", "#2", "#2", "#3", "#2", "#2", "#4"), values(printed, String.valueOf(Integer.MIN_VALUE + 2)));
	}

	@Test
	public void maxResultsPreferenceDefaultsToFifty() throws Exception {
		try {
			// Starts the framework in this JVM with the built bundles but does not run the client
			// application, so the plugin bundle is started by hand.
			for (Bundle bundle : Launcher.start(new File("target/client"), new String[0]).getBundles()) {
				if (Activator.PLUGIN_ID.equals(bundle.getSymbolicName())) {
					bundle.start();
					// The class is loaded through the bundle because the test's own Activator
					// class is a different class from the one inside the framework.
					Class<?> activator = bundle.loadClass(Activator.class.getName());
					// With no managed setting, the preference comes back as 50.
					assertEquals(50, activator.getMethod("getMaxResultsPreference").invoke(activator.getMethod("getDefault").invoke(null)));
				}
			}
		} finally {
			// Shuts the framework down whether or not the assertion passed, so it does not stay
			// running for later tests.
			EclipseStarter.shutdown();
		}
	}
}
