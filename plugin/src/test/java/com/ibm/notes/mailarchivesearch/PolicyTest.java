/*
 * Checks which databases one search covers. Each test writes the mail file's archive profile and
 * criteria, the policy and the criteria documents in names.nsf, then runs the client and reads the
 * database of every hit from its -12 lines, where the mail file's hit gives null. The mail file
 * and every listed database hold the same single hit, so each name in the list stands for one
 * database searched. Tests that call next keep one client open and rewrite policy.properties
 * between queries, so the second answer shows the client following the new policy.
 */
package com.ibm.notes.mailarchivesearch;

import static com.ibm.notes.mailarchivesearch.NotesClient.MAIL;
import static com.ibm.notes.mailarchivesearch.NotesClient.NO_INDEXING;
import static com.ibm.notes.mailarchivesearch.NotesClient.sorted;
import static com.ibm.notes.mailarchivesearch.NotesClient.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Which databases a search covers, from the archiving policy and the private criteria. */
public class PolicyTest {

	/**
	 * Split on the bar, this gives the three property lines Subject=budget, From=CN=Jane
	 * Smith/O=Acme and Body=the budget.
	 */
	private static final String HIT = "Subject=budget|From=CN=Jane Smith/O=Acme|Body=the budget";

	/** A client whose mail file and the given databases each hold one hit. */
	private static NotesClient client(String... databases) throws Exception {
		// The dispatcher answers a location info request of type 25 with Location.25 from
		// notes.ini, so every client here gets mailsrv as that value, which the local mail file
		// test relies on.
		NotesClient client = new NotesClient(NO_INDEXING, "Location.25=mailsrv");
		client.write(MAIL + "M.properties", HIT.split("\\|"));
		for (String database : databases) {
			// The first path segment is the folder of a server, such as arcsrv, srcsrv or mailsrv,
			// or local for this machine.
			client.write(database + "/A.properties", HIT.split("\\|"));
		}
		return client;
	}

	@Test
	public void privateCriteriaFindTheirArchivesOnTheArchivingServer() throws Exception {
		NotesClient client = client("arcsrv/archive/a_jdoe.nsf", "arcsrv/archive/b_jdoe.nsf");
		client.write(MAIL + "profile.archive profile.properties", "ArchivePrivatePolicyList=a;b;c", "ArchiveServer=arcsrv");
		client.write(MAIL + "profile.a.properties", "ArchivePath=archive\\\\a_jdoe.nsf");
		// only a walk through the server's databases finds b, whose path differs in case, and it cannot be opened
		client.write(MAIL + "profile.b.properties", "ArchivePath=Archive\\\\B_JDOE.nsf");
		client.write(MAIL + "profile.c.properties", "ArchivePath=archive\\\\gone.nsf");
		// Sorted, the mail file's null comes last; c adds nothing, since its path does not exist.
		assertEquals(Arrays.asList("  [ Archive a_jdoe ]", "null"), sorted(values(client.search("budget"), "-12")));
		// The client writes EnabledForArchiveSearch=1 back into each criterion whose archive it
		// found, b included, and leaves c without it.
		assertTrue(Files.readString(client.data.resolve(MAIL + "profile.a.properties")).contains("EnabledForArchiveSearch=1"));
		assertTrue(Files.readString(client.data.resolve(MAIL + "profile.b.properties")).contains("EnabledForArchiveSearch=1"));
		assertFalse(Files.readString(client.data.resolve(MAIL + "profile.c.properties")).contains("EnabledForArchiveSearch"));
	}

	@Test
	public void policyCriteriaFindTheirArchivesAndDropThoseNoLongerNamed() throws Exception {
		NotesClient client = client("arcsrv/archive/a_jdoe_old.nsf", "local/archive/l_jdoe.nsf", "local/archive/p_jdoe.nsf").archives("archive\\p_jdoe.nsf");
		// C1 lives in the names.nsf of srcsrv, the ArchSrcServer of the first policy; directory
		// archive, prefix a_, user jdoe and suffix _old give archive/a_jdoe_old.nsf on the
		// archiving server arcsrv.
		client.write("srcsrv/names.nsf/C1.properties", "FullName=One year", "ArcDir=archive", "ArcPfx=a_", "ArcSfx=_old");
		client.write("local/names.nsf/C2.properties", "FullName=Local", "ArcDir=archive", "ArcPfx=l_", "ArcSfx=");
		client.write("policy.properties", "ArcLoc=2", "ArcLocChcs=2", "ServerName=arcsrv", "ArcSrcChcs=1", "ArchSrcServer=srcsrv", "ACP=C1", "NoPrivArc=1");
		// NoPrivArc=1 leaves out the private criterion c0, so p_jdoe is not searched.
		assertEquals(Arrays.asList("  [ Archive a_jdoe_old ]", "null"), sorted(values(client.next("budget"), "-12")));
		// With NoPrivArc gone and C2 taken from the local names.nsf, a_jdoe_old drops out, while
		// l_jdoe and the private p_jdoe come in.
		client.write("policy.properties", "ArcLoc=1", "ArcLocChcs=1", "ArcSrcChcs=3", "ACP=C2");
		assertEquals(Arrays.asList("  [ Archive l_jdoe ]", "  [ Archive p_jdoe ]", "null"), sorted(values(client.next("budget"), "-12")));
	}

	@Test
	public void aLocalMailFileTakesTheMailServerFromTheLocation() throws Exception {
		NotesClient client = client("mailsrv/archive/a_jdoe.nsf");
		client.write("mailsrv/names.nsf/C1.properties", "FullName=One year", "ArcDir=archive", "ArcPfx=a_", "ArcSfx=.nsf");
		// With no ServerName and an empty MailServer, the criterion and the archive are looked up
		// on mailsrv, the location's value; suffix .nsf still gives a_jdoe.nsf, not a doubled
		// extension.
		client.write("policy.properties", "ArcLocChcs=3", "ArcSrcChcs=2", "ACP=C1", "NoPrivArc=1");
		assertEquals(Arrays.asList("  [ Archive a_jdoe ]", "null"), sorted(values(client.search("budget"), "-12")));
	}

	@Test
	public void anUnreachableArchivingServerShowsOnTheStatusLine() throws Exception {
		NotesClient client = client();
		client.write("local/names.nsf/C1.properties", "FullName=One year", "ArcDir=archive", "ArcPfx=a_", "ArcSfx=");
		client.write("policy.properties", "ArcLocChcs=2", "ServerName=downsrv", "ArcSrcChcs=3", "ACP=C1", "NoPrivArc=1");
		String printed = client.search("budget");
		// Only the mail file's hit remains, and the unreachable server's error reaches the status
		// line instead of ending the search.
		assertEquals(Arrays.asList("null"), values(printed, "-12"));
		assertTrue(printed, printed.contains("status: lotus.domino.NotesException: Unable to find path to server downsrv\n"));
	}

	@Test
	public void aPolicyWithoutArchivingSearchesTheMailFileOnceEachTime() throws Exception {
		NotesClient client = client("local/archive/p_jdoe.nsf").archives("archive\\p_jdoe.nsf");
		client.write("policy.properties", "NoArc=1");
		// NoArc=1 leaves out even the private archive p_jdoe; the second query again gives a
		// single null, so the mail file is not added twice.
		assertEquals(Arrays.asList("null"), values(client.next("budget"), "-12"));
		assertEquals(Arrays.asList("null"), values(client.next("budget"), "-12"));
	}
}
