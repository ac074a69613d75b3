/* Stand-in for part of IBM Notes (lotus.domino): see README.md.
 * A session on the data folder: notes.ini, policy.properties and one
 * folder per server ("local" for the local data directory). */
package lotus.domino;

import com.ibm.notes.branding.Client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

public class Session {

	private final Path data;
	final Properties ini;

	public Session(Path data) throws NotesException {
		this.data = data;
		try {
			ini = Client.read(data.resolve("notes.ini"));
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
	}

	public String getUserName() {
		return ini.getProperty("UserName", "");
	}

	/** The databases of a server; null or "" for the local data directory. */
	public DbDirectory getDbDirectory(String server) throws NotesException {
		String name = server == null ? "" : server;
		Path folder = data.resolve(name.isEmpty() ? "local" : name);
		if (!Files.isDirectory(folder)) {
			throw new NotesException("Unable to find path to server " + name);
		}
		return new DbDirectory(this, folder, name);
	}

	/** The database, or null when the server has no such database. */
	public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
		DbDirectory directory = getDbDirectory(server);
		try {
			return directory.openDatabase(path);
		} catch (NotesException e) {
			return null;
		}
	}

	/** The archiving policy settings (type 2) from policy.properties, or null. */
	public Document getUserPolicySettings(String server, String user, int type) throws NotesException {
		Path policy = data.resolve("policy.properties");
		return type == 2 && Files.exists(policy) ? new Document(policy, "") : null;
	}

	/** Evaluates @Name([CN];From) and @AttachmentNames on a document. */
	public Vector evaluate(String formula, Document document) throws NotesException {
		Vector<String> result = new Vector<String>();
		if (formula.equals("@AttachmentNames")) {
			for (String name : document.values("$FILE")) {
				result.add(name);
			}
		} else if (formula.equals("@Name([CN];From)")) {
			String name = document.getItemValueString("From");
			int cn = name.toUpperCase().indexOf("CN=");
			name = cn >= 0 ? name.substring(cn + 3) : name;
			result.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		} else {
			throw new NotesException("Unknown formula: " + formula);
		}
		return result;
	}
}
