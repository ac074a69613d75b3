/* Stand-in for part of IBM Notes (lotus.domino): see README.md.
 * A server's databases are the folders under its folder in the data folder. */
package lotus.domino;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DbDirectory {

	public static final int DATABASE = 1;

	private final Session session;
	private final Path folder;
	private final String server;
	private Iterator<Path> databases;

	DbDirectory(Session session, Path folder, String server) {
		this.session = session;
		this.folder = folder;
		this.server = server;
	}

	private Database database(Path path) {
		return new Database(path, server, folder.relativize(path).toString());
	}

	/** Opens a database by its path, with '\' or '/', ".nsf" may be left off. */
	public Database openDatabase(String path) throws NotesException {
		String name = path.replace('\\', '/');
		Path database = folder.resolve(name.toLowerCase().endsWith(".nsf") ? name : name + ".nsf");
		if (!Files.isDirectory(database)) {
			throw new NotesException("File does not exist: " + path);
		}
		return database(database);
	}

	public Database openMailDatabase() throws NotesException {
		return session.getDbDirectory(session.ini.getProperty("MailServer")).openDatabase(session.ini.getProperty("MailFile", ""));
	}

	public Database getFirstDatabase(int type) throws NotesException {
		try (Stream<Path> paths = Files.walk(folder)) {
			databases = paths.filter(p -> Files.isDirectory(p) && p.getFileName().toString().toLowerCase().endsWith(".nsf"))
					.sorted().collect(Collectors.toList()).iterator();
		} catch (IOException e) {
			throw new NotesException(e.toString());
		}
		return getNextDatabase();
	}

	public Database getNextDatabase() {
		return databases.hasNext() ? database(databases.next()) : null;
	}

	public void recycle() {
	}
}
