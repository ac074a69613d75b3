package com.ibm.notes.mailarchivesearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts the client as the README does, on a data folder that the test writes:
 * notes.ini of a user with the local mail file mail/jdoe.nsf.
 */
class NotesClient {

	final Path data;
	private Process process;
	private Writer queries;
	private BufferedReader output;

	NotesClient(String... ini) throws IOException {
		data = Files.createTempDirectory("notes-data");
		// The base notes.ini lines are written first, and the test's own lines are appended after
		// them. With no arguments, nothing is appended.
		write("notes.ini", "UserName=CN=John Doe/O=Acme", "MailServer=", "MailFile=mail/jdoe.nsf");
		Files.write(data.resolve("notes.ini"), Arrays.asList(ini), StandardOpenOption.APPEND);
		// The mail file folder exists even when a test writes no documents into it.
		Files.createDirectories(data.resolve("local/mail/jdoe.nsf"));
	}

	static final String MAIL = "local/mail/jdoe.nsf/";
	static final String NO_INDEXING = "com.ibm.notes.desktopsets/AMAA_SEARCH_AUTO_INDEXING=0";

	/** Names the local archives in the user's private archive criteria c0, c1 and so on. */
	NotesClient archives(String... paths) throws IOException {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < paths.length; i++) {
			names.add("c" + i);
			// Backslashes are escapes in a properties file, so they are doubled.
			// archive\a_jdoe.nsf is written as archive\\a_jdoe.nsf so that it reads back
			// unchanged.
			write(MAIL + "profile.c" + i + ".properties", "ArchivePath=" + paths[i].replace("\\", "\\\\"), "EnabledForArchiveSearch=1");
		}
		// The criteria names are joined with ';', so two paths give "c0;c1".
		return write(MAIL + "profile.archive profile.properties", "ArchivePrivatePolicyList=" + String.join(";", names), "ArchiveServer=");
	}

	/** Writes a properties file of the data folder, one line each. */
	NotesClient write(String path, String... lines) throws IOException {
		Path file = data.resolve(path);
		Files.createDirectories(file.getParent());
		// This replaces an existing file rather than adding to it, so tests can rewrite a file
		// between searches.
		Files.write(file, Arrays.asList(lines));
		return this;
	}

	private Process start(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dnotes.data=" + data, "-jar", "target/client/com.ibm.notes.branding.jar"));
		command.addAll(Arrays.asList(args));
		// Error output goes to the test's console, so only stdout needs reading and no unread pipe
		// can fill.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Runs one search from the command line and returns all that the client prints. */
	String search(String... query) throws Exception {
		Process client = start(query);
		// The client gets end of input at once, because the query comes from the arguments.
		client.getOutputStream().close();
		// All output is read before waitFor, so a full output pipe cannot stall the client.
		String printed = new String(client.getInputStream().readAllBytes());
		client.waitFor();
		return printed;
	}

	/** Runs a search in the open client (tab-separated text, location, sort key) and returns what it prints for it. */
	String next(String query) throws IOException {
		if (process == null) {
			// One client process answers every later call to next.
			process = start("-");
			queries = new OutputStreamWriter(process.getOutputStream());
			output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		}
		queries.write(query + "\n");
		// Without the flush, the query stays buffered and readLine waits forever.
		queries.flush();
		StringBuilder printed = new StringBuilder();
		for (String line = output.readLine(); line != null; line = output.readLine()) {
			printed.append(line).append('\n');
			// A "status: " line ends each answer. If the client exits first, readLine returns null
			// and the text read so far is returned.
			if (line.startsWith("status: ")) {
				break;
			}
		}
		return printed.toString();
	}

	/** The values of one property, as "prop style: value" lines give them, in the order of the results. */
	static List<String> values(String printed, String property) {
		List<String> values = new ArrayList<String>();
		for (String line : printed.split("\n")) {
			// Result lines are indented two spaces. For example, "  -2 searchResultTitle2: Old"
			// with property "-2" gives "Old".
			if (line.startsWith("  " + property + " ")) {
				values.add(line.substring(line.indexOf(": ") + 2));
			}
		}
		return values;
	}

	static List<String> sorted(List<String> values) {
		// Sorts in place and returns the same list, for results whose order the client does not
		// fix.
		Collections.sort(values);
		return values;
	}
}
