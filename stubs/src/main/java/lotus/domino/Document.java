/* Stand-in for part of IBM Notes (lotus.domino): see README.md.
 * A document is a properties file: one item per key, several values
 * separated by ';', dates as yyyy-MM-dd HH:mm, attachments as the item $FILE. */
package lotus.domino;

import com.ibm.notes.branding.Client;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Loads a properties file into a case-insensitive item map, splitting values on ';' and typing
 * them as dates or numbers on read, and writes the map back on save.
 */
public class Document {

	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private final Path file;
	private final String url;
	private final Map<String, String> items = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String universalID;
	final Date created;
	int score;

	Document(Path file, String url) throws NotesException {
		this.file = file;
		this.url = url;
		Properties properties;
		try {
			created = Files.exists(file) ? new Date(Files.getLastModifiedTime(file).toMillis()) : new Date();
			properties = Client.read(file);
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
		for (String name : properties.stringPropertyNames()) {
			items.put(name, properties.getProperty(name));
		}
	}

	String[] values(String name) {
		String text = items.get(name);
		return text == null ? new String[0] : text.split(";");
	}

	/** The text of all items, for a full-text search. */
	String text() {
		return String.join(" ", items.values());
	}

	public Vector getItemValue(String name) {
		Vector<Object> vector = new Vector<Object>();
		for (String value : values(name)) {
			Object date = toDateTime(value);
			if (date != null) {
				vector.add(date);
			} else if (value.matches("-?\\d+(\\.\\d+)?")) {
				vector.add(Double.valueOf(value));
			} else {
				vector.add(value);
			}
		}
		return vector;
	}

	public String getItemValueString(String name) throws NotesException {
		String[] values = values(name);
		return values.length == 0 ? "" : values[0];
	}

	public int getItemValueInteger(String name) throws NotesException {
		try {
			return (int) Double.parseDouble(getItemValueString(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The item's dates, or null when the document has no such item. */
	public Vector getItemValueDateTimeArray(String name) {
		if (!hasItem(name)) {
			return null;
		}
		Vector<DateTime> dates = new Vector<DateTime>();
		for (String value : values(name)) {
			DateTime date = toDateTime(value);
			if (date != null) {
				dates.add(date);
			}
		}
		return dates;
	}

	private static DateTime toDateTime(String value) {
		try {
			return value.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d") ? new DateTime(new SimpleDateFormat(DATE_FORMAT).parse(value)) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	public boolean hasItem(String name) {
		return items.containsKey(name);
	}

	public void appendItemValue(String name, int value) {
		items.merge(name, String.valueOf(value), (old, added) -> old + ";" + added);
	}

	public boolean save() throws NotesException {
		Properties properties = new Properties();
		properties.putAll(items);
		try (Writer writer = Files.newBufferedWriter(file)) {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
		return true;
	}

	/** The attachment's name when the document holds it, else null. */
	public Object getAttachment(String fileName) {
		for (String name : values("$FILE")) {
			if (name.equals(fileName)) {
				return name;
			}
		}
		return null;
	}

	/** The document's creation: the time its file was written. */
	public DateTime getCreated() {
		return new DateTime(created);
	}

	/**
	 * Always false here; Notes reports whether the document was deleted.
	 */
	public boolean isDeleted() {
		return false;
	}

	public String getNotesURL() {
		return url;
	}

	public int getFTSearchScore() {
		return score;
	}

	public void setUniversalID(String unid) {
		universalID = unid;
	}
}
