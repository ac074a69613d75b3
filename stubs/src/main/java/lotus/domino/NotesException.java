/* Stand-in for part of IBM Notes (lotus.domino): see README.md. */
package lotus.domino;

public class NotesException extends Exception {

	public NotesException(String text) {
		super(text);
	}
}
