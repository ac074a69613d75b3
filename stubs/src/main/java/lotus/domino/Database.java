/* Stand-in for part of IBM Notes (lotus.domino): see README.md.
 * A database is a folder named like its file path: database.properties
 * (FTIndexed, LastFTIndexed), one <UNID>.properties per document and
 * profile.<name>.properties per profile document. */
package lotus.domino;

import com.ibm.notes.branding.Client;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a database from a folder of properties files, building a Document per file in sorted name
 * order for listing, full-text search and formula search, and rewriting database.properties when
 * indexing.
 */
public class Database {

	private static final String SETTINGS = "database.properties";
	private static final String PROFILE = "profile.";
	private static final Pattern FIELD_QUERY = Pattern.compile("\\[(\\w+)\\] CONTAINS (.*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONTAINS_TERM = Pattern.compile(" *@Contains\\((\\w+); *\"((?:[^\"\\\\]|\\\\.)*)\"\\) *(\\||$)");

	private final Path folder;
	private final String server;
	private final String filePath;

	Database(Path folder, String server, String filePath) {
		this.folder = folder;
		this.server = server;
		this.filePath = filePath;
	}

	public boolean isOpen() {
		return Files.isDirectory(folder);
	}

	public String getServer() {
		return server;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return folder.getFileName().toString();
	}

	public String getReplicaID() {
		// Notes returns the replica ID stored in the database; this stub makes one from hash codes
		// of the lower-cased server and path.
		return String.format("%08X%08X", server.toLowerCase().hashCode(), filePath.toLowerCase().hashCode());
	}

	public String getNotesURL() {
		return "notes://" + server + "/" + getReplicaID();
	}

	public String getURL() {
		return getNotesURL();
	}

	/**
	 * Empty here; in Notes it frees the object's back-end memory.
	 */
	public void recycle() {
	}

	private List<Document> documents() throws NotesException {
		List<Document> documents = new ArrayList<Document>();
		for (Path file : files()) {
			String name = file.getFileName().toString();
			documents.add(new Document(file, getNotesURL() + "/0/" + name.substring(0, name.length() - ".properties".length())));
		}
		return documents;
	}

	/** The files of the documents, profiles left out. */
	private List<Path> files() throws NotesException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(f -> {
				String name = f.getFileName().toString();
				return name.endsWith(".properties") && !name.equals(SETTINGS) && !name.startsWith(PROFILE);
			}).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
	}

	public DocumentCollection getAllDocuments() throws NotesException {
		return new DocumentCollection(documents());
	}

	public Document getDocumentByUNID(String unid) throws NotesException {
		Path file = folder.resolve(unid + ".properties");
		if (!Files.exists(file)) {
			throw new NotesException("Invalid universal id: " + unid);
		}
		return new Document(file, getNotesURL() + "/0/" + unid);
	}

	/** The profile document, empty when the database has none yet. */
	public Document getProfileDocument(String name, String user) throws NotesException {
		return new Document(folder.resolve(PROFILE + name + ".properties"), getNotesURL());
	}

	private Properties settings() throws NotesException {
		try {
			return Client.read(folder.resolve(SETTINGS));
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
	}

	public boolean isFTIndexed() throws NotesException {
		return Boolean.parseBoolean(settings().getProperty("FTIndexed"));
	}

	public DateTime getLastFTIndexed() throws NotesException {
		return new DateTime(new Date(Long.parseLong(settings().getProperty("LastFTIndexed", "0"))));
	}

	/** The time of the newest document. */
	public DateTime getLastModified() throws NotesException {
		return new DateTime(documents().stream().map(d -> d.created).max(Date::compareTo).orElse(new Date(0)));
	}

	/**
	 * Ignores options and recreate, which Notes uses to build the index.
	 */
	public void createFTIndex(int options, boolean recreate) throws NotesException {
		updateFTIndex(true);
	}

	public void updateFTIndex(boolean create) throws NotesException {
		Properties settings = settings();
		settings.setProperty("FTIndexed", "true");
		settings.setProperty("LastFTIndexed", String.valueOf(System.currentTimeMillis()));
		try (Writer writer = Files.newBufferedWriter(folder.resolve(SETTINGS))) {
			settings.store(writer, null);
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
	}

	/**
	 * Full-text search: plain words, all of which a document must hold in any
	 * item, or "[Item] CONTAINS words". A hit scores the number of matches.
	 * Sorted by score (sortOptions 8) or newest first (32).
	 */
	public DocumentCollection FTSearchRange(String query, int max, int sortOptions, int otherOptions, int start) throws NotesException {
		// Ignores start, which Notes uses to pick the first document returned.
		Matcher field = FIELD_QUERY.matcher(query.trim());
		boolean inField = field.matches();
		String[] words = (inField ? field.group(2) : query).trim().toLowerCase().split("\\s+");
		List<Document> hits = new ArrayList<Document>();
		for (Document document : documents()) {
			String text = (inField ? String.join(" ", document.values(field.group(1))) : document.text()).toLowerCase();
			int score = 0;
			for (String word : words) {
				int count = 0;
				for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
					count++;
				}
				if (count == 0) {
					score = 0;
					break;
				}
				score += count;
			}
			if (score > 0) {
				document.score = score;
				hits.add(document);
			}
		}
		Comparator<Document> order = Comparator.comparingInt(Document::getFTSearchScore);
		if (sortOptions == 32) {
			order = Comparator.comparing(d -> d.created);
		}
		hits.sort(order.reversed());
		return new DocumentCollection(max > 0 && hits.size() > max ? hits.subList(0, max) : hits);
	}

	/** Selection by a formula of @Contains(Item; "text") terms joined by |. */
	public DocumentCollection search(String formula, DateTime cutoff, int max) throws NotesException {
		// Ignores cutoff, which Notes uses to keep only documents modified after it.
		List<String[]> terms = new ArrayList<String[]>();
		Matcher term = CONTAINS_TERM.matcher(formula);
		for (int at = 0; at < formula.length(); at = term.end()) {
			if (!term.region(at, formula.length()).lookingAt()) {
				throw new NotesException("Formula error: " + formula);
			}
			terms.add(new String[] { term.group(1), term.group(2).replaceAll("\\\\(.)", "$1") });
		}
		if (terms.isEmpty()) {
			throw new NotesException("Formula error: " + formula);
		}
		List<Document> hits = new ArrayList<Document>();
		for (Document document : documents()) {
			if (max > 0 && hits.size() == max) {
				break;
			}
			search: for (String[] contains : terms) {
				for (String value : document.values(contains[0])) {
					if (value.contains(contains[1])) {
						hits.add(document);
						break search;
					}
				}
			}
		}
		return new DocumentCollection(hits);
	}
}

